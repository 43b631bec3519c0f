/*
 * Holds immutable notification settings for one organization: email settings, management and
 * monitoring event destinations, and two RPO violation thresholds, plus a session-management
 * destination and activity summary settings tagged 4.6. Jackson builds it through the annotated
 * constructor. The two with- methods return a fresh copy that differs in one field, so callers
 * change a value without touching an instance that others may hold. equals, hashCode and toString
 * all cover the same eight fields, so two configs built from identical JSON compare equal and hash
 * alike.
 */
package com.vmware.h4.cloud.api.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.api.event.ActivitySummarySettings;
import com.vmware.h4.common.api.event.EmailSettings;
import com.vmware.h4.common.api.event.EventDestination;

import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.PositiveOrZero;

@Since("4.1")
public class OrgNotificationConfig {
    /**
     * The constructor does not check this; a null org is rejected only where javax.validation is
     * run on the object.
     */
    @NotNull
    public final String org;

    public final EmailSettings emailSettings;

    public final EventDestination managementDestination;

    public final EventDestination monitoringDestination;

    /**
     * Zero passes and negatives fail validation; a null Integer also passes, because Bean
     * Validation treats null as valid for PositiveOrZero.
     */
    @PositiveOrZero
    public final Integer rpoViolationThreshold;

    @PositiveOrZero
    public final Integer rpoViolationCountThreshold;

    /**
     * When the JSON omits this property Jackson passes null to the constructor, so readers must
     * tolerate null here and in activitySummarySettings.
     */
    @Since("4.6")
    public final EventDestination sessionManagementDestination;

    @Since("4.6")
    public final ActivitySummarySettings activitySummarySettings;

    /**
     * Each JSON property maps to the parameter of the same name, and absent properties arrive as
     * null. The thresholds are boxed Integers, so an omitted threshold stays null instead of
     * becoming 0.
     */
    @JsonCreator
    public OrgNotificationConfig(
            @JsonProperty("org") final String org,
            @JsonProperty("emailSettings") final EmailSettings emailSettings,
            @JsonProperty("managementDestination") final EventDestination managementDestination,
            @JsonProperty("monitoringDestination") final EventDestination monitoringDestination,
            @JsonProperty("rpoViolationThreshold") final Integer rpoViolationThreshold,
            @JsonProperty("rpoViolationCountThreshold") final Integer rpoViolationCountThreshold,
            @JsonProperty("sessionManagementDestination") final EventDestination sessionManagementDestination,
            @JsonProperty("activitySummarySettings") final ActivitySummarySettings activitySummarySettings) {
        this.org = org;
        this.emailSettings = emailSettings;
        this.managementDestination = managementDestination;
        this.monitoringDestination = monitoringDestination;
        this.rpoViolationThreshold = rpoViolationThreshold;
        this.rpoViolationCountThreshold = rpoViolationCountThreshold;
        this.sessionManagementDestination = sessionManagementDestination;
        this.activitySummarySettings = activitySummarySettings;
    }

    /**
     * Builds a new instance with only org replaced, leaving the receiver unchanged; the other
     * seven fields are shared by reference with the copy.
     */
    public OrgNotificationConfig withOrg(final String org) {
        return new OrgNotificationConfig(org, emailSettings, managementDestination, monitoringDestination, rpoViolationThreshold, rpoViolationCountThreshold, sessionManagementDestination, activitySummarySettings);
    }

    /**
     * Same copy pattern as withOrg: only emailSettings changes, and every other field is carried
     * over by reference.
     */
    public OrgNotificationConfig withEmailSettings(final EmailSettings emailSettings) {
        return new OrgNotificationConfig(org, emailSettings, managementDestination, monitoringDestination, rpoViolationThreshold, rpoViolationCountThreshold, sessionManagementDestination, activitySummarySettings);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares. The order differs from equals, but that does
        // not matter, because equal objects still produce equal hashes.
        return Objects.hash(org, emailSettings, managementDestination, monitoringDestination, rpoViolationCountThreshold, rpoViolationThreshold, sessionManagementDestination, activitySummarySettings);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // This exact class match, rather than instanceof, means a subclass instance never equals a
        // plain OrgNotificationConfig.
        if (getClass() != obj.getClass())
            return false;
        final OrgNotificationConfig other = (OrgNotificationConfig) obj;
        return Objects.equals(org, other.org)
                && Objects.equals(emailSettings, other.emailSettings)
                && Objects.equals(managementDestination, other.managementDestination)
                && Objects.equals(monitoringDestination, other.monitoringDestination)
                && Objects.equals(rpoViolationCountThreshold, other.rpoViolationCountThreshold)
                && Objects.equals(rpoViolationThreshold, other.rpoViolationThreshold)
                && Objects.equals(sessionManagementDestination, other.sessionManagementDestination)
                && Objects.equals(activitySummarySettings, other.activitySummarySettings);
    }

    @Override
    public String toString() {
        return "OrgNotificationConfig [org=" + org + ", emailSettings=" + emailSettings + ", managementDestination="
                + managementDestination + ", monitoringDestination=" + monitoringDestination + ", rpoViolationThreshold="
                + rpoViolationThreshold + ", rpoViolationCountThreshold=" + rpoViolationCountThreshold
                + ", sessionManagementDestination=" + sessionManagementDestination + ", activitySummarySettings="
                + activitySummarySettings + "]";
    }

}
