/*
 * Immutable Jackson data object describing a running service instance: its service type, product
 * name, instance identifier, build version and build date. Jackson builds it through the annotated
 * constructor, which maps each JSON property to the final field of the same name. Swagger
 * annotations document each field for the generated API description. equals, hashCode and toString
 * all cover the same five fields, so two instances built from identical JSON compare equal and
 * hash alike.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.StringJoiner;

@ApiModel(description = "Contains runtime information for the VCDA instance.")
public class AboutInfo {

    @ApiModelProperty(value = "Machine readable service type ID.", example = "CLOUD")
    public final ServiceType serviceType;

    @ApiModelProperty(value = "The name of the product.", example = "VMware Cloud Director Availability")
    public final String productName;

    @ApiModelProperty(value = "Unique identifier of the service, which never changes.",
            example = "ece0a1a2-3d8a-464c-9b6d-5ff31f83f670")
    public final String instanceId;

    @ApiModelProperty(value = "Represents the product version along with the build id.",
            example = "4.5.0.5431581-59ae61a850")
    public final String buildVersion;

    /**
     * A primitive long, so it can never be null; equals compares it with == and Objects.hash boxes
     * it.
     */
    @ApiModelProperty(value = "RPM build time.", example = "1673427938059")
    public final long buildDate;

    @JsonCreator
    public AboutInfo(@JsonProperty("serviceType") ServiceType serviceType,
                     @JsonProperty("productName") String productName,
                     @JsonProperty("instanceId") String instanceId,
                     @JsonProperty("buildVersion") String buildVersion,
                     @JsonProperty("buildDate") long buildDate) {
        this.serviceType = serviceType;
        this.productName = productName;
        this.instanceId = instanceId;
        this.buildVersion = buildVersion;
        this.buildDate = buildDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison means a subclass instance never equals an AboutInfo, which keeps
        // equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AboutInfo aboutInfo = (AboutInfo) o;
        // serviceType is compared with ==, by reference, while the three strings go through
        // Objects.equals, which treats two nulls as equal.
        return buildDate == aboutInfo.buildDate &&
                serviceType == aboutInfo.serviceType &&
                Objects.equals(productName, aboutInfo.productName) &&
                Objects.equals(instanceId, aboutInfo.instanceId) &&
                Objects.equals(buildVersion, aboutInfo.buildVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceType, productName, instanceId, buildVersion, buildDate);
    }

    @Override
    public String toString() {
        // Produces a string such as AboutInfo[serviceType=CLOUD, productName='x', instanceId='y',
        // buildVersion='z', buildDate=1]; string fields are quoted and serviceType and buildDate
        // are not, so a null string prints as 'null'.
        return new StringJoiner(", ", AboutInfo.class.getSimpleName() + "[", "]")
                .add("serviceType=" + serviceType)
                .add("productName='" + productName + "'")
                .add("instanceId='" + instanceId + "'")
                .add("buildVersion='" + buildVersion + "'")
                .add("buildDate=" + buildDate)
                .toString();
    }
}
