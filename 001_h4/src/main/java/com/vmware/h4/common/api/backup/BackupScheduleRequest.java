/*
 * Immutable request body for setting a backup schedule, holding file server connection details,
 * the archive password and timing values. Unlike BackupScheduleInfo it carries two secrets and no
 * validation annotations. Its toString replaces both secrets with a fixed marker, while equals and
 * hashCode still include them. Jackson builds it through the annotated constructor.
 */
package com.vmware.h4.common.api.backup;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.5")
public class BackupScheduleRequest {

    public final String fileServerUrl;
    public final String fileServerUsername;
    /**
     * This is the secret for the file server login, and toString never prints its value.
     */
    public final String fileServerPassword;
    /**
     * This is a plain string, and nothing in this class checks it against the
     * FileServerAuthentication constants.
     */
    public final String fileServerAuthentication;
    @Since("4.6")
    public final Integer fileServerRetention;
    /**
     * There is no NotNull marker here, so a missing interval arrives as null and whatever consumes
     * the request has to handle it.
     */
    public final Integer intervalInMinutes;
    /**
     * This is separate from the file server password because it belongs to the backup archive
     * itself, and it is also masked in toString.
     */
    public final String backupArchivePassword;
    @Since("4.6")
    public final Long startRunTime;

    @JsonCreator
    public BackupScheduleRequest(
            @JsonProperty("fileServerUrl") String fileServerUrl,
            @JsonProperty("fileServerUsername") String fileServerUsername,
            @JsonProperty("fileServerPassword") String fileServerPassword,
            @JsonProperty("fileServerAuthentication") String fileServerAuthentication,
            @JsonProperty("fileServerRetention") Integer fileServerRetention,
            @JsonProperty("intervalInMinutes") Integer intervalInMinutes,
            @JsonProperty("backupArchivePassword") String backupArchivePassword,
            @JsonProperty("startRunTime") Long startRunTime) {
        this.fileServerUrl = fileServerUrl;
        this.fileServerUsername = fileServerUsername;
        this.fileServerPassword = fileServerPassword;
        this.fileServerAuthentication = fileServerAuthentication;
        this.fileServerRetention = fileServerRetention;
        this.intervalInMinutes = intervalInMinutes;
        this.backupArchivePassword = backupArchivePassword;
        this.startRunTime = startRunTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BackupScheduleRequest that = (BackupScheduleRequest) o;
        // Both passwords take part in equality, so two requests that differ only in a password are
        // not equal even though their toString output is identical.
        return Objects.equals(fileServerUrl, that.fileServerUrl) &&
                Objects.equals(fileServerUsername, that.fileServerUsername) &&
                Objects.equals(fileServerPassword, that.fileServerPassword) &&
                Objects.equals(fileServerAuthentication, that.fileServerAuthentication) &&
                Objects.equals(fileServerRetention, that.fileServerRetention) &&
                Objects.equals(intervalInMinutes, that.intervalInMinutes) &&
                Objects.equals(backupArchivePassword, that.backupArchivePassword) &&
                Objects.equals(startRunTime, that.startRunTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileServerUrl, fileServerUsername, fileServerPassword, fileServerAuthentication,
                fileServerRetention, intervalInMinutes, backupArchivePassword, startRunTime);
    }

    @Override
    public String toString() {
        return "BackupScheduleRequest{" +
                "fileServerUrl='" + fileServerUrl + '\'' +
                ", fileServerUsername='" + fileServerUsername + '\'' +
                ", fileServerPassword='(censored)'" +
                ", fileServerAuthentication='" + fileServerAuthentication + '\'' +
                ", fileServerRetention=" + fileServerRetention +
                ", intervalInMinutes=" + intervalInMinutes +
                ", backupArchivePassword='(censored)'" +
                ", startRunTime=" + startRunTime +
                '}';
    }
}
