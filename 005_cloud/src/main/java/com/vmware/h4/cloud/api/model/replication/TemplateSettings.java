/*
 * Carries optional settings for template replications: whether the source template is tracked for
 * overwrites, whether recovery overwrites the destination template, the daily window for tracking
 * checks and whether security tags are copied. Jackson builds it through the annotated
 * constructor, and equals compares it field by field, so two instances are equal exactly when each
 * of the five wrapped values is equal or both are null.
 */
package com.vmware.h4.cloud.api.model.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@Since("4.6")
public class TemplateSettings {

    /**
     * Boolean rather than boolean lets an omitted value stay null, which the description treats as
     * not tracking; hidden = true keeps this and the other fields out of the generated Swagger
     * model.
     */
    @ApiModelProperty(value = "Track source template for overwrites - if empty/omitted source template will not be tracked.", example = "true", hidden = true)
    public final Boolean sourceTemplateOverwriteTracking;

    @ApiModelProperty(value = "Available for automatically created template replications. If true - recovering an updated template overwrites the previous version of the template in the destination catalog.", example = "true", hidden = true)
    @Since("4.6")
    public final Boolean overwriteDestinationTemplate;

    /**
     * The window is given as two separate Longs with no ordering check, so a start after the stop,
     * or a null bound, is accepted as is.
     */
    @ApiModelProperty(value = "Time of the day at which to start the source template checks for overwrites.", hidden = true)
    public final Long trackingStartTime;

    @ApiModelProperty(value = "Time of the day at which to stop the source template checks for overwrites.", hidden = true)
    public final Long trackingStopTime;

    @Since("4.7")
    @ApiModelProperty(value = "Indicates whether the source vm's security tags should be copied to the recovered vm.", hidden = true)
    public final Boolean copySecurityTags;

    /**
     * Every parameter may be null; values are stored without validation or defaults.
     */
    @JsonCreator
    public TemplateSettings(@JsonProperty("sourceTemplateOverwriteTracking") Boolean sourceTemplateOverwriteTracking,
                            @JsonProperty("overwriteDestinationTemplate") Boolean overwriteDestinationTemplate,
                            @JsonProperty("trackingStartTime") Long trackingStartTime,
                            @JsonProperty("trackingStopTime") Long trackingStopTime,
                            @JsonProperty("copySecurityTags") Boolean copySecurityTags) {
        this.sourceTemplateOverwriteTracking = sourceTemplateOverwriteTracking;
        this.overwriteDestinationTemplate = overwriteDestinationTemplate;
        this.trackingStartTime = trackingStartTime;
        this.trackingStopTime = trackingStopTime;
        this.copySecurityTags = copySecurityTags;
    }

    @Override
    public String toString() {
        return "TemplateSettings{" +
                "sourceTemplateOverwriteTracking=" + sourceTemplateOverwriteTracking +
                "', overwriteDestinationTemplate='" + overwriteDestinationTemplate +
                "', trackingStartTime='" + trackingStartTime +
                "', trackingStopTime='" + trackingStopTime +
                "', copySecurityTags='" + copySecurityTags +
                '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TemplateSettings that = (TemplateSettings) o;
        return Objects.equals(sourceTemplateOverwriteTracking, that.sourceTemplateOverwriteTracking) &&
                Objects.equals(overwriteDestinationTemplate, that.overwriteDestinationTemplate) &&
                Objects.equals(trackingStartTime, that.trackingStartTime) &&
                Objects.equals(trackingStopTime, that.trackingStopTime) &&
                Objects.equals(copySecurityTags, that.copySecurityTags);
    }

    /**
     * Hashes the same five fields that equals compares, keeping the two consistent for hash-based
     * collections.
     */
    @Override
    public int hashCode() {
        return Objects.hash(sourceTemplateOverwriteTracking, overwriteDestinationTemplate, trackingStartTime, trackingStopTime, copySecurityTags);
    }
}
