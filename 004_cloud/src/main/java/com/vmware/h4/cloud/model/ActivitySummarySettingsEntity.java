/*
 * Stores the two activity summary settings as columns embedded in an owning entity and converts
 * them to and from the ActivitySummarySettings API object: the package-private constructor or
 * update copies both values in, and toActivitySummarySetting builds a new API object from them.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.common.api.event.ActivitySummarySettings;

import javax.persistence.Embeddable;

@Embeddable
public class ActivitySummarySettingsEntity {

    /**
     * Boxed types let either column hold null, as on an instance made with the no-argument
     * constructor.
     */
    private Boolean activitySummaryEnabled;
    private Long reportScheduleSendTime;

    /**
     * No-argument constructor that JPA needs to instantiate the embeddable.
     */
    public ActivitySummarySettingsEntity() {

    }

    ActivitySummarySettingsEntity(ActivitySummarySettings activitySummarySettings) {
        this.activitySummaryEnabled = activitySummarySettings.activitySummaryEnabled;
        this.reportScheduleSendTime = activitySummarySettings.reportScheduleSendTime;
    }

    /**
     * Overwrites both fields unconditionally instead of merging, so the stored values always end
     * up matching the incoming settings.
     */
    public void update(ActivitySummarySettings activitySummarySettings) {
        this.activitySummaryEnabled = activitySummarySettings.activitySummaryEnabled;
        this.reportScheduleSendTime = activitySummarySettings.reportScheduleSendTime;
    }

    public ActivitySummarySettings toActivitySummarySetting() {
        return new ActivitySummarySettings(activitySummaryEnabled, reportScheduleSendTime);
    }

    public Boolean getActivitySummaryEnabled() {
        return activitySummaryEnabled;
    }

    public void setActivitySummaryEnabled(Boolean activitySummaryEnabled) {
        this.activitySummaryEnabled = activitySummaryEnabled;
    }

    public Long getReportScheduleSendTime() {
        return reportScheduleSendTime;
    }

    public void setReportScheduleSendTime(Long reportScheduleSendTime) {
        this.reportScheduleSendTime = reportScheduleSendTime;
    }

    @Override
    public String toString() {
        return "ActivitySummarySettingsEntity{" +
                "activitySummaryEnabled=" + activitySummaryEnabled +
                ", reportScheduleSendTime=" + reportScheduleSendTime +
                '}';
    }
}
