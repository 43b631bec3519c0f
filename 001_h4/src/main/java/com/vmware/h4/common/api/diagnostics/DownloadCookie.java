/*
 * Immutable JSON holder for a single download cookie string. Instances compare and hash by that
 * string, while toString leaves it out.
 */
package com.vmware.h4.common.api.diagnostics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * A one-time cookie that allows downloading a file without a session.
 */
@ApiModel(description = "Represents a cookie for downloading a file.")
public class DownloadCookie {

    /**
     * Any string, null included, is stored unchecked; one-time use is not tracked in this class.
     */
    @ApiModelProperty(value = "The cookie to pass in the 'cookie' query parameter of the download request.",
                      example = "b9f3c7e2a1d84f0e9c6b5a4d3e2f1a0b")
    public final String cookie;

    @JsonCreator
    public DownloadCookie(@JsonProperty("cookie") final String cookie) {
        this.cookie = cookie;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Two cookies are equal when their strings are, two null cookies included.
        return Objects.equals(cookie, ((DownloadCookie) o).cookie);
    }

    @Override
    public int hashCode() {
        // A null cookie hashes to 0.
        return Objects.hashCode(cookie);
    }

    /**
     * The cookie grants a download and is left out.
     */
    @Override
    public String toString() {
        return "DownloadCookie{}";
    }
}
