/*
 * Immutable record of one generated backup, holding its UUID, a generation time as a long and a
 * hash string, built from JSON through the annotated constructor. Equality and hashing cover all
 * three fields, so two instances from separate responses compare equal when they carry the same
 * data.
 */
package com.vmware.h4.common.api.backup;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.UUID;

@Api(tags = {"backups"})
@Since("4.1")
@ApiModel(
        description = "Represents information for a generated backup."
)
public class BackupInfo {

    @ApiModelProperty(
            value = "${backupInfo.id.description}",
            example = "${backupInfo.id.example}"
    )
    public final UUID id;
    @ApiModelProperty(
            value = "${backupInfo.generatedOn.description}",
            example = "${backupInfo.generatedOn.example}"
    )
    public final long generatedOn;
    @ApiModelProperty(
            value = "${backupInfo.hash.description}",
            example = "${backupInfo.hash.example}"
    )
    public final String hash;

    // Jackson maps each JSON property to the parameter of the same name, and because the fields
    // are final they are set only here.
    @JsonCreator
    public BackupInfo(@JsonProperty("id") final UUID id, @JsonProperty("generatedOn") final long generatedOn,
            @JsonProperty("hash") final String hash) {
        this.id = id;
        this.generatedOn = generatedOn;
        this.hash = hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requiring the exact same class means a BackupInfo never equals a subclass instance such
        // as ScheduledBackupInfo, even when the id, time and hash all match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BackupInfo that = (BackupInfo) o;
        return generatedOn == that.generatedOn &&
                Objects.equals(id, that.id) &&
                Objects.equals(hash, that.hash);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, generatedOn, hash);
    }

    @Override
    public String toString() {
        return "BackupInfo{" +
                "id=" + id +
                ", generatedOn=" + generatedOn +
                ", hash='" + hash + '\'' +
                '}';
    }



}
