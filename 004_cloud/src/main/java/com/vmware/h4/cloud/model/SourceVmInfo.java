/*
 * Immutable snapshot of a source VM that Jackson builds from JSON through the annotated
 * constructor. It holds vApp and vCenter ids, VM name, description, computer name and hardware
 * version. encrypted and template are nullable Booleans marked with @Since, so payloads that lack
 * them give null. The two with* methods return copies with one field replaced, keeping every other
 * field as is.
 */
package com.vmware.h4.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

public class SourceVmInfo {
    public final String vappId;
    public final String vappName;
    public final String vcId;
    public final String vmId;
    public final String vmName;
    public final String vmDescription;
    public final String computerName;
    /**
     * A primitive, so JSON without hwVersion produces 0 rather than null.
     */
    public final int hwVersion;
    /**
     * Boxed so that payloads from senders that never set it deserialize to null rather than false.
     */
    @Since("4.1")
    public final Boolean encrypted;
    @Since("4.3")
    public final Boolean template;

    @JsonCreator
    public SourceVmInfo(
            @JsonProperty("vappId") String vappId,
            @JsonProperty("vappName") String vappName,
            @JsonProperty("vcId") String vcId,
            @JsonProperty("vmId") String vmId,
            @JsonProperty("vmName") String vmName,
            @JsonProperty("vmDescription") String vmDescription,
            @JsonProperty("computerName") String computerName,
            @JsonProperty("hwVersion") int hwVersion,
            @JsonProperty("encrypted") Boolean encrypted,
            @JsonProperty("template") Boolean template) {
        this.vappId = vappId;
        this.vappName = vappName;
        this.vcId = vcId;
        this.vmId = vmId;
        this.vmName = vmName;
        this.hwVersion = hwVersion;
        this.computerName = computerName;
        this.vmDescription = vmDescription;
        this.encrypted = encrypted;
        this.template = template;
    }

    /**
     * Copies all other fields into a new instance with only the description changed. The receiver
     * stays unchanged.
     */
    public SourceVmInfo withVmDescription(String vmDescription) {
        return new SourceVmInfo(this.vappId,
                this.vappName,
                this.vcId,
                this.vmId,
                this.vmName,
                vmDescription,
                this.computerName,
                this.hwVersion,
                this.encrypted,
                this.template);
    }

    /**
     * Same pattern as withVmDescription, replacing only the computer name.
     */
    public SourceVmInfo withComputerName(String computerName) {
        return new SourceVmInfo(this.vappId,
                this.vappName,
                this.vcId,
                this.vmId,
                this.vmName,
                this.vmDescription,
                computerName,
                this.hwVersion,
                this.encrypted,
                this.template);
    }

    @Override
    public String toString() {
        return "SourceVmInfo{" +
                "vappId='" + vappId + '\'' +
                ", vappName='" + vappName + '\'' +
                ", vcId='" + vcId + '\'' +
                ", vmId='" + vmId + '\'' +
                ", vmName='" + vmName + '\'' +
                ", vmDescription='" + vmDescription + '\'' +
                ", computerName='" + computerName + '\'' +
                ", hwVersion=" + hwVersion +
                ", encrypted=" + encrypted +
                ", template=" + template +
                '}';
    }
}
