/*
 * Wraps a single license key for JSON requests, marked @NotNull for Bean Validation. Its shortened
 * text form, which toString uses, keeps only the first six characters plus "...". Equality and
 * hashing go by the key alone.
 */
package com.vmware.h4.common.api.license;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;

@Api("${license.key.example}")
@ApiModel(
      description = "Represents information related to the license key."
)
public class LicenseKey {
    @ApiModelProperty(
          value = "The license key.",
          example = "AAAAA-BBBBB-CCCCC-DDDDD-EEEEE"
    )
    @NotNull
    public final String key;

    @JsonCreator
    public LicenseKey(
          @JsonProperty("key") String key) {
        this.key = key;
    }

    /**
     * Returns null for a null key, else for example "ABCDEF..." for a key starting ABCDEF;
     * toString relies on this so the full key is not printed.
     */
    public String obfuscated() {
        return key == null ? null : key.substring(0, 6) + "...";
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        final LicenseKey other = (LicenseKey) obj;
        return Objects.equals(this.key, other.key);
    }

    @Override
    public String toString() {
        return "LicenseKey {" +
              "key=" + obfuscated() +
              '}';
    }
}
