/*
 * Immutable management endpoint settings: a local address and port, plus the address and port to
 * advertise to remote sites. Jackson builds it from the four JSON keys. Each with-method returns a
 * new instance with one value replaced, so chained calls build an edited copy.
 * EndpointConfiguration extends this class and overrides every wither, so code holding the subtype
 * keeps its extra fields. The fallbacks described in the property docs, such as the first NIC
 * address or advertising mgmtAddress and mgmtPort, are not applied here; null values are stored as
 * given.
 */
package com.vmware.h4.common.api.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Represents the configuration of the management endpoints.")
public class MgmtEndpointConfiguration  {
    @ApiModelProperty(
            value = "IP address or hostname for HTTPS management traffic. " +
                    "When not specified the literal IP address assigned to the first NIC of the local appliance will be used.",
            example = "10.71.249.18")
    public final String mgmtAddress;

    @ApiModelProperty(value = "Port number for the REST API endpoint.", example = "8046")
    public final Integer mgmtPort;

    @ApiModelProperty(
            value = "IP address or hostname for HTTPS (management) traffic to advertise to components on remote sites. " +
                    "When not specified, the mgmtAddress will be advertised.",
            example = "public-endpoint.example")
    public final String mgmtPublicAddress;

    @ApiModelProperty(
            value = "Port number for the REST API endpoint to advertise to components on remote sites. " +
                    "When not specified the mgmtPort will be advertised.",
            example = "8048")
    public final Integer mgmtPublicPort;

    @JsonCreator
    public MgmtEndpointConfiguration(
            @JsonProperty("mgmtAddress") String mgmtAddress,
            @JsonProperty("mgmtPort") Integer mgmtPort,
            @JsonProperty("mgmtPublicAddress") String mgmtPublicAddress,
            @JsonProperty("mgmtPublicPort") Integer mgmtPublicPort) {
        this.mgmtAddress = mgmtAddress;
        this.mgmtPort = mgmtPort;
        this.mgmtPublicAddress = mgmtPublicAddress;
        this.mgmtPublicPort = mgmtPublicPort;
    }

    /**
     * Returns a new object and leaves this instance unchanged, so an instance can be shared while
     * callers derive variants.
     */
    public MgmtEndpointConfiguration withMgmtAddress(String address) {
        return new MgmtEndpointConfiguration(address, mgmtPort, mgmtPublicAddress, mgmtPublicPort);
    }

    public MgmtEndpointConfiguration withMgmtPort(Integer port) {
        return new MgmtEndpointConfiguration(mgmtAddress, port, mgmtPublicAddress, mgmtPublicPort);
    }

    /**
     * Sets mgmtPublicAddress, the advertised address, and keeps mgmtAddress as is.
     */
    public MgmtEndpointConfiguration withPublicAddress(String publicAddress) {
        return new MgmtEndpointConfiguration(mgmtAddress, mgmtPort, publicAddress, mgmtPublicPort);
    }

    public MgmtEndpointConfiguration withPublicPort(Integer publicPort) {
        return new MgmtEndpointConfiguration(mgmtAddress, mgmtPort, mgmtPublicAddress, publicPort);
    }

    /**
     * Because it uses getClass rather than instanceof, a parent instance never equals an
     * EndpointConfiguration even with identical mgmt fields, and this keeps equals symmetric with
     * the subtype's override.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MgmtEndpointConfiguration that = (MgmtEndpointConfiguration) o;
        return Objects.equals(mgmtAddress, that.mgmtAddress) &&
                Objects.equals(mgmtPort, that.mgmtPort) &&
                Objects.equals(mgmtPublicAddress, that.mgmtPublicAddress) &&
                Objects.equals(mgmtPublicPort, that.mgmtPublicPort);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances hash alike.
        return Objects.hash(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort);
    }

    @Override
    public String toString() {
        return "MgmtEndpointConfiguration{" +
                "mgmtAddress='" + mgmtAddress + '\'' +
                ", mgmtPort=" + mgmtPort +
                ", mgmtPublicAddress='" + mgmtPublicAddress + '\'' +
                ", mgmtPublicPort=" + mgmtPublicPort +
                '}';
    }
}
