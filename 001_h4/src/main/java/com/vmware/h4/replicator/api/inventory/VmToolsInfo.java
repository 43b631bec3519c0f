/*
 * Immutable set of four values, built by Jackson from JSON through the annotated constructor and
 * read through public final fields. Equality, hashing and the string form all cover the same four
 * fields.
 */
package com.vmware.h4.replicator.api.inventory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.7")
public class VmToolsInfo {

    public final String installType;
    /**
     * Boxed Integer, so a missing version stays null instead of becoming 0.
     */
    public final Integer version;
    public final String guestId;
    public final String guestFullName;

    @JsonCreator
    public VmToolsInfo(@JsonProperty("installType") String installType,
                       @JsonProperty("version") Integer version,
                       @JsonProperty("guestId") String guestId,
                       @JsonProperty("guestFullName") String guestFullName) {
        this.installType = installType;
        this.version = version;
        this.guestId = guestId;
        this.guestFullName = guestFullName;
    }

    @Override
    public boolean equals(Object o) {
        // Checks identity first, then requires an exact class match, so subclass instances never
        // compare equal.
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() )
            return false;
        VmToolsInfo that = (VmToolsInfo) o;
        return Objects.equals(installType, that.installType) &&
               Objects.equals(version, that.version) &&
               Objects.equals(guestId, that.guestId) &&
               Objects.equals(guestFullName, that.guestFullName);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps the equals and hashCode
        // contract.
        return Objects.hash(installType, version, guestId, guestFullName);
    }

    @Override
    public String toString() {
        return "VmToolsInfo{" +
               "installType='" + installType + '\'' +
               ", version=" + version +
               ", guestId='" + guestId + '\'' +
               ", guestFullName='" + guestFullName + '\'' +
               '}';
    }
}
