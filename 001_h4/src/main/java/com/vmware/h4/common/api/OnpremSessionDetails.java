/*
 * Extends SessionDetails, which carries the user and roles, with a map from a site key to the set
 * of plugin servers authenticated at that site. Jackson builds it through the creator, which hands
 * user and roles to the superclass constructor. Equality requires the same exact class, equal
 * inherited state and an equal map.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.common.SessionDetails;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@Api("${onprem.session.details.example}")
@Since("4.2")
@ApiModel(description = "Represents session details.")
public class OnpremSessionDetails extends SessionDetails {

    /**
     * Hidden from the generated model docs. The map and its sets are stored by reference, so
     * changes a caller makes to them later also show through this object.
     */
    @ApiModelProperty(hidden = true)
    public final Map<String, Set<OnpremPluginServerInfo>> authenticatedSites;

    @JsonCreator
    public OnpremSessionDetails(@JsonProperty("user") String user,
                                @JsonProperty("roles") List<String> roles,
                                @JsonProperty("authenticatedSites") Map<String, Set<OnpremPluginServerInfo>> authenticatedSites) {
        super(user, roles);
        this.authenticatedSites = authenticatedSites;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The getClass check above already ensures the same concrete class, and super.equals then
        // compares the inherited user and roles before the map is checked.
        if (!super.equals(o)) return false;
        OnpremSessionDetails that = (OnpremSessionDetails) o;
        return Objects.equals(authenticatedSites, that.authenticatedSites);
    }

    @Override
    public int hashCode() {

        // Folds the superclass hash together with the map, matching the two-stage comparison in
        // equals.
        return Objects.hash(super.hashCode(), authenticatedSites);
    }

    @Override
    public String toString() {
        // Reads the inherited user and roles fields directly, since they are visible to this
        // subclass.
        return "OnpremSessionDetails{" +
                "user='" + user + '\'' +
                ", roles=" + roles +
                ", authenticatedSites=" + authenticatedSites +
                '}';
    }
}
