/*
 * Extends BackupInfo with the path of the backup file on the remote file server. It can be built
 * from JSON with all four values, or by copying an existing BackupInfo's fields and adding a path.
 */
package com.vmware.h4.common.api.backup;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;
import java.util.UUID;

@Since("4.7")
public class ScheduledBackupInfo extends BackupInfo {
    public final String remoteFilePath;

    @JsonCreator
    public ScheduledBackupInfo(@JsonProperty("id") final UUID id,
                               @JsonProperty("generatedOn") final long generatedOn,
                               @JsonProperty("hash") final String hash,
                               @JsonProperty("remoteFilePath") final String remoteFilePath) {
        super(id, generatedOn, hash);
        this.remoteFilePath = remoteFilePath;
    }

    /**
     * Copies id, generatedOn and hash from the given record, and a null backupInfo throws
     * NullPointerException when its fields are read.
     */
    public ScheduledBackupInfo(BackupInfo backupInfo, String remoteFilePath) {
        super(backupInfo.id, backupInfo.generatedOn, backupInfo.hash);
        this.remoteFilePath = remoteFilePath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The class check above has already passed, so super.equals compares id, time and hash
        // before the path is checked here.
        if (!super.equals(o)) {
            return false;
        }
        ScheduledBackupInfo that = (ScheduledBackupInfo) o;
        return Objects.equals(remoteFilePath, that.remoteFilePath);
    }

    @Override
    public int hashCode() {
        // Mixing in super.hashCode keeps the hash consistent with equals, which depends on both
        // the inherited fields and the path.
        return Objects.hash(super.hashCode(), remoteFilePath);
    }

    @Override
    public String toString() {
        return "ScheduledBackupInfo{" +
                "remoteFilePath='" + remoteFilePath + '\'' +
                ", id=" + id +
                ", generatedOn=" + generatedOn +
                ", hash='" + hash + '\'' +
                '}';
    }
}
