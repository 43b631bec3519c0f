/*
 * Checks that SecretKeeper round-trips a secret and that two encryptions of the same text differ
 * yet both decrypt, also in a fresh instance with the same salt and key. It also checks that too
 * short a salt or key is refused.
 */
package com.vmware.h4.common.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class SecretKeeperTest {

    private static final String SALT = "e91a083a190bc962";
    private static final String KEY = "4700501606a3560655fe59e0617578ad";

    @Test
    void encryptedSecretDecryptsToTheOriginalAndIsSaltedEachTime() {
        SecretKeeper keeper = new SecretKeeper(SALT, KEY);

        String first = keeper.encrypt("smtp-password");
        String second = keeper.encrypt("smtp-password");

        assertThat(first).isNotEqualTo("smtp-password").isNotEqualTo(second);
        assertThat(keeper.decrypt(first)).isEqualTo("smtp-password");
        // another service instance with the same settings reads it too
        assertThat(new SecretKeeper(SALT, KEY).decrypt(second)).isEqualTo("smtp-password");
    }

    @Test
    void shortSaltOrKeyIsRejected() {
        // Four characters are too few for either the salt or the key, and the constructor refuses
        // at once.
        assertThatThrownBy(() -> new SecretKeeper("abcd", KEY)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> new SecretKeeper(SALT, "0123")).isInstanceOf(IllegalArgumentException.class);
    }
}
