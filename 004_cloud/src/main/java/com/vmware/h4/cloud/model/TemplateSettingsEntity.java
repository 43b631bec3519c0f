/*
 * Embeddable JPA value holding template-overwrite options for a replication: whether to track
 * source template overwrites, whether to overwrite the destination template, a tracking start and
 * stop time, and whether to copy security tags. Every field is a nullable wrapper, so an unset
 * option is stored as null. It converts to and from the API TemplateSettings field for field. The
 * boolean getters read null as false.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.TemplateSettings;

import javax.persistence.Embeddable;

@Embeddable
public class TemplateSettingsEntity {

    /**
     * Wrappers rather than primitives, so an option that was never set stays null in the database
     * and in toTemplateSettings.
     */
    private Boolean sourceTemplateOverwriteTracking;
    private Boolean overwriteDestinationTemplate;
    private Long trackingStartTime;
    private Long trackingStopTime;
    private Boolean copySecurityTags;

    public TemplateSettingsEntity() {
    }

    public TemplateSettingsEntity(
            Boolean sourceTemplateOverwriteTracking,
            Boolean overwriteDestinationTemplate,
            Long trackingStartTime,
            Long trackingStopTime,
            Boolean copySecurityTags) {
        this.sourceTemplateOverwriteTracking = sourceTemplateOverwriteTracking;
        this.overwriteDestinationTemplate = overwriteDestinationTemplate;
        this.trackingStartTime = trackingStartTime;
        this.trackingStopTime = trackingStopTime;
        this.copySecurityTags = copySecurityTags;
    }

    /**
     * Reads the public fields of the given settings, so a null argument throws
     * NullPointerException.
     */
    public TemplateSettingsEntity(TemplateSettings templateSettings) {
        this.sourceTemplateOverwriteTracking = templateSettings.sourceTemplateOverwriteTracking;
        this.overwriteDestinationTemplate = templateSettings.overwriteDestinationTemplate;
        this.trackingStartTime = templateSettings.trackingStartTime;
        this.trackingStopTime = templateSettings.trackingStopTime;
        this.copySecurityTags = templateSettings.copySecurityTags;
    }

    public TemplateSettings toTemplateSettings() {
        // Passes the stored values as they are, nulls included, unlike the is* getters below.
        return new TemplateSettings(
                sourceTemplateOverwriteTracking,
                overwriteDestinationTemplate,
                trackingStartTime,
                trackingStopTime,
                copySecurityTags
        );
    }


    /**
     * Boolean.TRUE.equals maps both null and false to false, so callers never unbox a null.
     */
    public boolean isSourceTemplateOverwriteTracking() {
        return Boolean.TRUE.equals(sourceTemplateOverwriteTracking);
    }

    public boolean isOverwriteDestinationTemplate() {
        return Boolean.TRUE.equals(overwriteDestinationTemplate);
    }

    /**
     * May return null when no tracking start time was recorded.
     */
    public Long getTrackingStartTime() {
        return trackingStartTime;
    }

    public Long getTrackingStopTime() {
        return trackingStopTime;
    }

    public void setSourceTemplateOverwriteTracking(Boolean sourceTemplateOverwriteTracking) {
        this.sourceTemplateOverwriteTracking = sourceTemplateOverwriteTracking;
    }

    public void setOverwriteDestinationTemplate(Boolean overwriteDestinationTemplate) {
        this.overwriteDestinationTemplate = overwriteDestinationTemplate;
    }

    public void setTrackingStartTime(Long trackingStartTime) {
        this.trackingStartTime = trackingStartTime;
    }

    public void setTrackingStopTime(Long trackingStopTime) {
        this.trackingStopTime = trackingStopTime;
    }
}
