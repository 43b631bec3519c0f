/*
 * Describes the vApp properties that are replicated, namely name, description, metadata, networks,
 * template flags and source catalog item, as a value with final fields that Jackson builds through
 * the annotated constructor. Callers that need different metadata use withMetadata, which makes a
 * new descriptor instead of changing this one. equals and hashCode cover the same seven fields, so
 * descriptors can serve as keys in hash-based collections as long as their map and list contents
 * do not change.
 */
package com.vmware.h4.cloud.api.model.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.cloud.api.model.replication.vapp.MetadataValue;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;

@ApiModel(description = "Contains all the vApp settings that are replicated.")
public class VappDescriptor {

    @ApiModelProperty(value = "Replicated VMware Cloud Director vApp name.", example = "my vapp 1")
    public final String name;

    @ApiModelProperty(value = "Replicated VMware Cloud Director vApp description.", example = "vapp description in VMware Cloud Director")
    public final String description;

    /**
     * The map is stored by reference with no copy, so later changes made to it through another
     * reference show up in this descriptor, its equals result and its hash.
     */
    @ApiModelProperty(value = "Replicated VMware Cloud Director vApp metadata.", example = "{ }")
    public final Map<String, MetadataValue> metadata;

    @Since("3.5")
    @ApiModelProperty(value = "Replicated VMware Cloud Director vApp networks.")
    public final List<VAppNetworkDescriptor> networks;

    /**
     * Wrapper Booleans let the template flags stay null when the JSON omits them, and equals
     * treats null as different from false.
     */
    @Since("4.4")
    @ApiModelProperty(value = "True if vApp Template has enabled customization on instantiation")
    public final Boolean enabledTemplateCustomization;

    @Since("4.4")
    @ApiModelProperty(value = "True if vApp Template is a golden image")
    public final Boolean isGolden;

    @Since("4.6")
    @ApiModelProperty(value = "Source vApp Template's catalog item ID.", example = "0221b98b-b91c-4524-a491-f744f67bffbe")
    public final String sourceCatalogItemId;

    /**
     * Parameters are stored unchanged and may be null; no defaults are applied, so an omitted
     * networks key leaves networks null rather than an empty list.
     */
    @JsonCreator
    public VappDescriptor(@JsonProperty("name") String name,
                          @JsonProperty("description") String description,
                          @JsonProperty("metadata") Map<String, MetadataValue> metadata,
                          @JsonProperty("networks") List<VAppNetworkDescriptor> networks,
                          @JsonProperty("enabledTemplateCustomization") Boolean enabledTemplateCustomization,
                          @JsonProperty("isGolden") Boolean isGolden,
                          @JsonProperty("sourceCatalogItemId") String sourceCatalogItemId) {
        this.name = name;
        this.description = description;
        this.metadata = metadata;
        this.networks = networks;
        this.enabledTemplateCustomization = enabledTemplateCustomization;
        this.isGolden = isGolden;
        this.sourceCatalogItemId = sourceCatalogItemId;
    }

    /**
     * Reuses the other six fields by reference in a new descriptor, so the original keeps its
     * metadata; passing null yields a descriptor whose metadata is null.
     */
    public VappDescriptor withMetadata(Map<String, MetadataValue> metadata) {
        return new VappDescriptor(name, description, metadata, networks, enabledTemplateCustomization, isGolden, sourceCatalogItemId);
    }

    @Override
    public String toString() {
        return "VappDescriptor{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", enabledTemplateCustomization=" + enabledTemplateCustomization +
                "', isGolden=" + isGolden +
                "', sourceCatalogItemId=" + sourceCatalogItemId +
                '\'' +
                ", metadata=" + metadata +
                ", networks=" + networks +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than an exact class check, so a subclass instance with equal
        // fields compares equal to a plain VappDescriptor.
        if (!(o instanceof VappDescriptor)) return false;
        final VappDescriptor that = (VappDescriptor) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(description, that.description) &&
                Objects.equals(metadata, that.metadata) &&
                Objects.equals(networks, that.networks) &&
                Objects.equals(enabledTemplateCustomization, that.enabledTemplateCustomization) &&
                Objects.equals(isGolden, that.isGolden) &&
                Objects.equals(sourceCatalogItemId, that.sourceCatalogItemId) ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, description, metadata, networks, enabledTemplateCustomization, isGolden, sourceCatalogItemId);
    }

}
