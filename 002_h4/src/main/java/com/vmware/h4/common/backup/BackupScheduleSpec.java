/*
 * Immutable settings for scheduled backups to a file server: the server URL, credentials and
 * authentication mode, retention, run interval, archive password and two run timestamps. Each
 * with-method builds a fresh instance through the single constructor and copies every other field,
 * so the derived protocol is worked out again whenever the URL changes. Equality and hashing cover
 * all ten fields, including the derived protocol, and the string form hides both passwords.
 */
package com.vmware.h4.common.backup;

import com.vmware.h4.common.api.backup.FileServerAuthentication;

import java.util.Objects;

public class BackupScheduleSpec {
    public final String fileServerUrl;
    public final String fileServerUsername;
    public final String fileServerPassword;
    public final FileServerAuthentication fileServerAuthentication;
    public final int fileServerRetention;
    public final int intervalInMinutes;
    public final String backupPassword;
    /**
     * Boxed so that null can mean "not set"; EMPTY_SPEC leaves both run times null.
     */
    public final Long startRunTime;
    public final Long lastRunTime;
    /**
     * Not a constructor argument: it is derived from fileServerUrl in the constructor and is null
     * when the URL is empty.
     */
    public final Protocol protocol;

    /**
     * Shared blank spec with empty strings, zero retention and interval, and null authentication
     * and run times; because its URL is empty, its protocol is null too.
     */
    public static final BackupScheduleSpec EMPTY_SPEC = new BackupScheduleSpec("", "", "", null, 0, 0, "", null, null);

    /**
     * fileServerUrl must not be null, because isEmpty() is called on it and a null URL throws
     * NullPointerException. The other reference arguments may be null.
     */
    public BackupScheduleSpec(String fileServerUrl,
                              String fileServerUsername,
                              String fileServerPassword,
                              FileServerAuthentication fileServerAuthentication,
                              int fileServerRetention,
                              int intervalInMinutes,
                              String backupPassword,
                              Long startRunTime,
                              Long lastRunTime) {
        this.fileServerUrl = fileServerUrl;
        this.fileServerUsername = fileServerUsername;
        this.fileServerPassword = fileServerPassword;
        this.fileServerAuthentication = fileServerAuthentication;
        this.fileServerRetention = fileServerRetention;
        this.intervalInMinutes = intervalInMinutes;
        this.backupPassword = backupPassword;
        this.startRunTime = startRunTime;
        this.lastRunTime = lastRunTime;

        // An empty URL skips protocol detection, so a spec without a server (such as EMPTY_SPEC)
        // gets a null protocol instead of a value parsed from "".
        if (!fileServerUrl.isEmpty()) {
            this.protocol = Protocol.determineProtocol(fileServerUrl);
        } else {
            this.protocol = null;
        }
    }

    /**
     * Of all the with-methods, only this one can change the protocol, because the constructor
     * derives it again from the new URL.
     */
    public BackupScheduleSpec withFileServerUrl(String fileServerUrl) {
        return new BackupScheduleSpec(fileServerUrl, this.fileServerUsername, this.fileServerPassword, this.fileServerAuthentication,
                this.fileServerRetention, this.intervalInMinutes, this.backupPassword, this.startRunTime, this.lastRunTime);
    }

    /**
     * Username, password and authentication mode are replaced together, so a caller cannot change
     * one of them while keeping a stale partner.
     */
    public BackupScheduleSpec withFileServerAuthentication(String fileServerUsername, String fileServerPassword, FileServerAuthentication fileServerAuthentication) {
        return new BackupScheduleSpec(this.fileServerUrl, fileServerUsername, fileServerPassword, fileServerAuthentication,
                this.fileServerRetention, this.intervalInMinutes, this.backupPassword, this.startRunTime, this.lastRunTime);
    }

    public BackupScheduleSpec withFileServerRetention(int fileServerRetention) {
        return new BackupScheduleSpec(this.fileServerUrl, this.fileServerUsername, this.fileServerPassword, this.fileServerAuthentication,
                fileServerRetention, this.intervalInMinutes, this.backupPassword, this.startRunTime, this.lastRunTime);
    }

    public BackupScheduleSpec withIntervalInMinutes(int intervalInMinutes) {
        return new BackupScheduleSpec(this.fileServerUrl, this.fileServerUsername, this.fileServerPassword, this.fileServerAuthentication,
                this.fileServerRetention, intervalInMinutes, this.backupPassword, this.startRunTime, this.lastRunTime);
    }

    /**
     * The argument is stored in backupPassword; every other field is copied unchanged.
     */
    public BackupScheduleSpec withBackupPassword(String backupArchivePassword) {
        return new BackupScheduleSpec(this.fileServerUrl, this.fileServerUsername, this.fileServerPassword, this.fileServerAuthentication,
                this.fileServerRetention, this.intervalInMinutes, backupArchivePassword, this.startRunTime, this.lastRunTime);
    }

    /**
     * Passing null clears the start time; the other fields are copied unchanged.
     */
    public BackupScheduleSpec withStartRunTime(Long startRunTime) {
        return new BackupScheduleSpec(this.fileServerUrl, this.fileServerUsername, this.fileServerPassword, this.fileServerAuthentication,
                this.fileServerRetention, this.intervalInMinutes, this.backupPassword, startRunTime, this.lastRunTime);
    }

    /**
     * Passing null clears the last run time, for example to make a copy that has never run.
     */
    public BackupScheduleSpec withLastRunTime(Long lastRunTime) {
        return new BackupScheduleSpec(this.fileServerUrl, this.fileServerUsername, this.fileServerPassword, this.fileServerAuthentication,
                this.fileServerRetention, this.intervalInMinutes, this.backupPassword, this.startRunTime, lastRunTime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes, not instanceof, means an instance of a subclass never equals a plain
        // BackupScheduleSpec.
        if (o == null || getClass() != o.getClass()) return false;
        BackupScheduleSpec that = (BackupScheduleSpec) o;
        // fileServerAuthentication and protocol are compared with == (by identity), while strings
        // and boxed times use Objects.equals, so two null values count as equal.
        return fileServerRetention == that.fileServerRetention &&
                intervalInMinutes == that.intervalInMinutes &&
                Objects.equals(fileServerUrl, that.fileServerUrl) &&
                Objects.equals(fileServerUsername, that.fileServerUsername) &&
                Objects.equals(fileServerPassword, that.fileServerPassword) &&
                fileServerAuthentication == that.fileServerAuthentication &&
                Objects.equals(backupPassword, that.backupPassword) &&
                Objects.equals(startRunTime, that.startRunTime) &&
                Objects.equals(lastRunTime, that.lastRunTime) &&
                protocol == that.protocol;
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so specs that are equal also get the
        // same hash.
        return Objects.hash(fileServerUrl, fileServerUsername, fileServerPassword, fileServerAuthentication,
                fileServerRetention, intervalInMinutes, backupPassword, startRunTime, lastRunTime, protocol);
    }

    @Override
    public String toString() {
        // Both passwords are replaced by the literal "(censored)" so that logging a spec does not
        // print secrets; the URL and username are printed as they are.
        return "BackupScheduleSpec{" +
                "fileServerUrl='" + fileServerUrl + '\'' +
                ", fileServerUsername='" + fileServerUsername + '\'' +
                ", fileServerPassword='" + "(censored)" + '\'' +
                ", fileServerAuthentication=" + fileServerAuthentication +
                ", fileServerRetention=" + fileServerRetention +
                ", intervalInMinutes=" + intervalInMinutes +
                ", backupPassword='" + "(censored)" + '\'' +
                ", startRunTime=" + startRunTime +
                ", lastRunTime=" + lastRunTime +
                ", protocol=" + protocol +
                '}';
    }
}
