/*
 * Runs AppliancePasswordHelper against the installed appliance tools with no mocks. Root with the
 * right password gets the admin authorities and anything else raises NotAuthenticatedException.
 * The root password expiry date is also read.
 */
package com.vmware.h4.common.system;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.vmware.h4.common.security.SecurityConst;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/**
 * Root sign-in through the appliance tools (/opt/vmware/h4/bin, installed by stubs/appliance/setup.sh with
 * the initial root password of H4_ROOT_PASSWORD, default h4appliance-root1).
 */
class AppliancePasswordHelperTest {

    private static final String ROOT_PASSWORD = System.getenv().getOrDefault("H4_ROOT_PASSWORD", "h4appliance-root1");

    private final AppliancePasswordHelper helper = new AppliancePasswordHelper();

    @Test
    void rootWithTheAppliancePasswordIsAnAdministrator() {
        assertThat(helper.authenticate("root", ROOT_PASSWORD)).isEqualTo(SecurityConst.ADMIN_AUTHORITIES);
    }

    @Test
    void wrongPasswordOrOtherUserIsRefused() {
        assertThatThrownBy(() -> helper.authenticate("root", ROOT_PASSWORD + "x"))
                .isInstanceOf(NotAuthenticatedException.class);
        // Here the password is right and only the user name differs, so the user name is checked
        // too.
        assertThatThrownBy(() -> helper.authenticate("admin", ROOT_PASSWORD))
                .isInstanceOf(NotAuthenticatedException.class);
    }

    @Test
    void rootPasswordExpiresWithinAYear() {
        LocalDate expiration = helper.getRootPassExpirationDate();

        // The 366 days leave room for a leap year, and the date must also lie strictly after
        // today.
        assertThat(expiration).isAfter(LocalDate.now()).isBeforeOrEqualTo(LocalDate.now().plusDays(366));
    }
}
