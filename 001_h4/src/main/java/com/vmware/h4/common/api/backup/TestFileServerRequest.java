/*
 * Immutable request body carrying file server connection details: the same URL, user, password and
 * authentication kind as a schedule request, but without interval, retention or archive password.
 * Jackson builds it from JSON, equality and hashing cover all four fields, and toString masks only
 * the password.
 */
package com.vmware.h4.common.api.backup;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.5")
public class TestFileServerRequest {
    public final String fileServerUrl;
    public final String fileServerUsername;
    public final String fileServerPassword;
    /**
     * This is kept as a free string, and nothing here limits it to the FileServerAuthentication
     * names.
     */
    public final String fileServerAuthentication;

    /**
     * There are no validation annotations, so any of the four values may arrive as null when the
     * JSON omits it.
     */
    @JsonCreator
    public TestFileServerRequest(
            @JsonProperty("fileServerUrl") String fileServerUrl,
            @JsonProperty("fileServerUsername") String fileServerUsername,
            @JsonProperty("fileServerPassword") String fileServerPassword,
            @JsonProperty("fileServerAuthentication") String fileServerAuthentication) {
        this.fileServerUrl = fileServerUrl;
        this.fileServerUsername = fileServerUsername;
        this.fileServerPassword = fileServerPassword;
        this.fileServerAuthentication = fileServerAuthentication;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TestFileServerRequest that = (TestFileServerRequest) o;
        // The password takes part in equality even though toString never shows it, so two requests
        // that print alike may still differ.
        return Objects.equals(fileServerUrl, that.fileServerUrl) &&
                Objects.equals(fileServerUsername, that.fileServerUsername) &&
                Objects.equals(fileServerPassword, that.fileServerPassword) &&
                Objects.equals(fileServerAuthentication, that.fileServerAuthentication);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileServerUrl, fileServerUsername, fileServerPassword, fileServerAuthentication);
    }

    @Override
    public String toString() {
        return "TestFileServerRequest{" +
                "fileServerUrl='" + fileServerUrl + '\'' +
                ", fileServerUsername='" + fileServerUsername + '\'' +
                ", fileServerPassword='(censored)'" +
                ", fileServerAuthentication='" + fileServerAuthentication + '\'' +
                '}';
    }
}
