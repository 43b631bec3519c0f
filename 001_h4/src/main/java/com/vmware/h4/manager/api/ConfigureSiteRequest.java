/*
 * Request body naming the site to configure; Jackson fills the single site field through the
 * annotated constructor, and @NotNull lets bean validation reject a missing value. The
 * allowed-characters rule appears only in the Swagger text, and nothing in this class checks it.
 * equals, hashCode and toString all use only site.
 */
package com.vmware.h4.manager.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;

@ApiModel(description = "Payload for configuring the site.")
public class ConfigureSiteRequest {
    @ApiModelProperty(value = "The site name. Allowed characters are: letter, number, dash, and underscore.", example = "site1")
    @NotNull
    public final String site;

    @JsonCreator
    public ConfigureSiteRequest(@JsonProperty("site") String site) {
        this.site = site;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConfigureSiteRequest that = (ConfigureSiteRequest) o;
        return Objects.equals(site, that.site);
    }

    @Override
    public int hashCode() {
        return Objects.hash(site);
    }

    @Override
    public String toString() {
        return "ConfigureSiteRequest{" +
               "site='" + site + '\'' +
               '}';
    }
}
