/*
 * Immutable description of a recurring backup schedule as read back from the server, covering file
 * server location, user and authentication kind, retention, interval and run times. Unlike the
 * request type used to set a schedule, it has no password field, and its toString prints every
 * field. Bean validation annotations mark which values must be present, while the Since markers
 * tag fields added in later API versions.
 */
package com.vmware.h4.common.api.backup;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@Since("4.5")
public class BackupScheduleInfo {

    /**
     * NotBlank rejects null, an empty string and whitespace-only text whenever validation runs on
     * this object.
     */
    @NotBlank
    public final String fileServerUrl;
    public final String fileServerUsername;
    /**
     * Held as free text rather than as the FileServerAuthentication enum, so any string in the
     * JSON is accepted here.
     */
    public final String fileServerAuthentication;
    /**
     * Boxed types let the later-version fields stay null when the JSON omits them.
     */
    @Since("4.6")
    public final Integer fileServerRetention;
    /**
     * Unlike NotBlank, NotNull only rejects a missing value, so zero or a negative interval still
     * passes this check.
     */
    @NotNull
    public final Integer intervalInMinutes;
    @Since("4.6")
    public final Long startRunTime;
    @Since("4.6")
    public final Long nextBackupRunTime;

    @JsonCreator
    public BackupScheduleInfo(
            @JsonProperty("fileServerUrl") String fileServerUrl,
            @JsonProperty("fileServerUsername") String fileServerUsername,
            @JsonProperty("fileServerAuthentication") String fileServerAuthentication,
            @JsonProperty("fileServerRetention") Integer fileServerRetention,
            @JsonProperty("intervalInMinutes") Integer intervalInMinutes,
            @JsonProperty("startRunTime") Long startRunTime,
            @JsonProperty("nextBackupRunTime") Long nextBackupRunTime) {
        this.fileServerUrl = fileServerUrl;
        this.fileServerUsername = fileServerUsername;
        this.fileServerAuthentication = fileServerAuthentication;
        this.fileServerRetention = fileServerRetention;
        this.intervalInMinutes = intervalInMinutes;
        this.startRunTime = startRunTime;
        this.nextBackupRunTime = nextBackupRunTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BackupScheduleInfo that = (BackupScheduleInfo) o;
        // Every field goes through Objects.equals, so two schedules with nulls in the same places
        // compare equal.
        return Objects.equals(fileServerUrl, that.fileServerUrl) &&
                Objects.equals(fileServerUsername, that.fileServerUsername) &&
                Objects.equals(fileServerAuthentication, that.fileServerAuthentication) &&
                Objects.equals(fileServerRetention, that.fileServerRetention) &&
                Objects.equals(intervalInMinutes, that.intervalInMinutes) &&
                Objects.equals(startRunTime, that.startRunTime) &&
                Objects.equals(nextBackupRunTime, that.nextBackupRunTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileServerUrl, fileServerUsername, fileServerAuthentication, fileServerRetention,
                intervalInMinutes, startRunTime, nextBackupRunTime);
    }

    @Override
    public String toString() {
        return "BackupScheduleInfo{" +
                "fileServerUrl='" + fileServerUrl + '\'' +
                ", fileServerUsername='" + fileServerUsername + '\'' +
                ", fileServerAuthentication='" + fileServerAuthentication + '\'' +
                ", fileServerRetention=" + fileServerRetention +
                ", intervalInMinutes=" + intervalInMinutes +
                ", startRunTime=" + startRunTime +
                ", nextBackupRunTime=" + nextBackupRunTime +
                '}';
    }
}
