/*
 * Extends the management endpoint settings with an API address and port and their public
 * counterparts, all immutable and filled by Jackson from eight JSON keys. Each with-method returns
 * a fresh instance that copies all eight values and swaps one, so calls chain to build an edited
 * copy, e.g. config.withApiPort(9443).withMgmtPort(8046), while the original stays unchanged. The
 * four inherited withers are overridden so they keep the API fields and return this subtype.
 * Equality and hashing combine the parent's four fields with the four API fields.
 */
package com.vmware.h4.common.api.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.StringJoiner;

@Api("${endpoint.configuration.example}")
@ApiModel(description = "Represents the configuration of the management endpoints.")
public class EndpointConfiguration extends MgmtEndpointConfiguration {
    @ApiModelProperty(value = "The API address.", example = "api.example")
    public final String apiAddress;

    @ApiModelProperty(value = "The API port.", example = "8443")
    public final Integer apiPort;

    @ApiModelProperty(
            value = "The public API address.",
            example = "public-endpoint.example")
    public final String apiPublicAddress;

    @ApiModelProperty(value = "The public API port.", example = "8048")
    public final Integer apiPublicPort;

    /**
     * JSON keys map one-to-one to parameters; the first four go to the parent, and any of them may
     * be null.
     */
    @JsonCreator
    public EndpointConfiguration(
            @JsonProperty("mgmtAddress") String mgmtAddress,
            @JsonProperty("mgmtPort") Integer mgmtPort,
            @JsonProperty("mgmtPublicAddress") String mgmtPublicAddress,
            @JsonProperty("mgmtPublicPort") Integer mgmtPublicPort,
            @JsonProperty("apiAddress") String apiAddress,
            @JsonProperty("apiPort") Integer apiPort,
            @JsonProperty("apiPublicAddress") String apiPublicAddress,
            @JsonProperty("apiPublicPort") Integer apiPublicPort) {
        // The parent constructor runs first and owns the mgmt fields that every wither below reads
        // back.
        super(mgmtAddress, mgmtPort, mgmtPublicAddress, mgmtPublicPort);
        this.apiAddress = apiAddress;
        this.apiPort = apiPort;
        this.apiPublicAddress = apiPublicAddress;
        this.apiPublicPort = apiPublicPort;
    }

    /**
     * Without this override the parent's version would build a plain MgmtEndpointConfiguration and
     * lose the four API values.
     */
    @Override
    public EndpointConfiguration withMgmtAddress(String address) {
        return new EndpointConfiguration(
                address,
                mgmtPort,
                mgmtPublicAddress,
                mgmtPublicPort,
                apiAddress,
                apiPort,
                apiPublicAddress,
                apiPublicPort);
    }

    @Override
    public EndpointConfiguration withMgmtPort(Integer port) {
        return new EndpointConfiguration(
                mgmtAddress,
                port,
                mgmtPublicAddress,
                mgmtPublicPort,
                apiAddress,
                apiPort,
                apiPublicAddress,
                apiPublicPort);
    }

    /**
     * Replaces mgmtPublicAddress, not apiPublicAddress, despite the shorter name.
     */
    @Override
    public EndpointConfiguration withPublicAddress(String publicAddress) {
        return new EndpointConfiguration(
                mgmtAddress,
                mgmtPort,
                publicAddress,
                mgmtPublicPort,
                apiAddress,
                apiPort,
                apiPublicAddress,
                apiPublicPort);
    }

    @Override
    public EndpointConfiguration withPublicPort(Integer publicPort) {
        return new EndpointConfiguration(
                mgmtAddress,
                mgmtPort,
                mgmtPublicAddress,
                publicPort,
                apiAddress,
                apiPort,
                apiPublicAddress,
                apiPublicPort);
    }

    /**
     * The parameter shadows the field, so the bare apiAddress in the argument list is the new
     * value while every other argument is the current field; the three withers below work the same
     * way.
     */
    public EndpointConfiguration withApiAddress(String apiAddress) {
        return new EndpointConfiguration(
                mgmtAddress,
                mgmtPort,
                mgmtPublicAddress,
                mgmtPublicPort,
                apiAddress,
                apiPort,
                apiPublicAddress,
                apiPublicPort);
    }

    public EndpointConfiguration withApiPort(Integer apiPort) {
        return new EndpointConfiguration(
                mgmtAddress,
                mgmtPort,
                mgmtPublicAddress,
                mgmtPublicPort,
                apiAddress,
                apiPort,
                apiPublicAddress,
                apiPublicPort);
    }

    public EndpointConfiguration withApiPublicAddress(String apiPublicAddress) {
        return new EndpointConfiguration(
                mgmtAddress,
                mgmtPort,
                mgmtPublicAddress,
                mgmtPublicPort,
                apiAddress,
                apiPort,
                apiPublicAddress,
                apiPublicPort);
    }

    public EndpointConfiguration withApiPublicPort(Integer apiPublicPort) {
        return new EndpointConfiguration(
                mgmtAddress,
                mgmtPort,
                mgmtPublicAddress,
                mgmtPublicPort,
                apiAddress,
                apiPort,
                apiPublicAddress,
                apiPublicPort);
    }

    /**
     * super.equals repeats the class check and compares the four mgmt fields; only then are the
     * API fields compared, so two instances are equal only when all eight values match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        EndpointConfiguration that = (EndpointConfiguration) o;
        return Objects.equals(apiAddress, that.apiAddress) &&
                Objects.equals(apiPort, that.apiPort) &&
                Objects.equals(apiPublicAddress, that.apiPublicAddress) &&
                Objects.equals(apiPublicPort, that.apiPublicPort);
    }

    @Override
    public int hashCode() {
        // Folding in super.hashCode() keeps hashing consistent with equals, which also depends on
        // the parent fields.
        return Objects.hash(super.hashCode(), apiAddress, apiPort, apiPublicAddress, apiPublicPort);
    }

    /**
     * API fields print before mgmt fields, e.g. EndpointConfiguration[apiAddress='a',
     * apiPort=8443, ..., mgmtPublicPort=null]; null values print as null.
     */
    @Override
    public String toString() {
        return new StringJoiner(", ", EndpointConfiguration.class.getSimpleName() + "[", "]")
                .add("apiAddress='" + apiAddress + "'")
                .add("apiPort=" + apiPort)
                .add("apiPublicAddress='" + apiPublicAddress + "'")
                .add("apiPublicPort=" + apiPublicPort)
                .add("mgmtAddress='" + mgmtAddress + "'")
                .add("mgmtPort=" + mgmtPort)
                .add("mgmtPublicAddress='" + mgmtPublicAddress + "'")
                .add("mgmtPublicPort=" + mgmtPublicPort)
                .toString();
    }
}
