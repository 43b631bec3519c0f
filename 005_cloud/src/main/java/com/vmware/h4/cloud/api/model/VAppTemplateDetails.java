/*
 * A template view whose VM list holds detailed VM records, deserialized by Jackson from JSON keys
 * that match the parameter names. It chains to the base for the shared fields and adds vms to
 * equality, hashing and printing.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class VAppTemplateDetails extends VAppTemplateBase {

   public final List<VirtualMachineDetails> vms;

   /**
    * Reads "orgId" and "catalogId" directly, where VAppTemplate reads "org" and "catalog". With
    * Jackson's defaults, missing long or boolean keys become 0 or false.
    */
   @JsonCreator
   public VAppTemplateDetails(@JsonProperty("id") String id,
                              @JsonProperty("orgId") String orgId,
                              @JsonProperty("name") String name,
                              @JsonProperty("vdcId") String vdcId,
                              @JsonProperty("vdcName") String vdcName,
                              @JsonProperty("catalogId") String catalogId,
                              @JsonProperty("catalogName") String catalogName,
                              @JsonProperty("sourceCatalogItemId") String sourceCatalogItemId,
                              @JsonProperty("createdOn") long createdOn,
                              @JsonProperty("replicated") boolean replicated,
                              @JsonProperty("vms") List<VirtualMachineDetails> vms) {
      super(id, orgId, name, vdcId, vdcName, catalogId, catalogName, sourceCatalogItemId, createdOn, replicated);
      // Keeps the list reference as given; no copy is made here.
      this.vms = vms;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // Requires an exact class match, so a VAppTemplate with identical base fields is still not
      // equal to this object.
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      VAppTemplateDetails that = (VAppTemplateDetails) o;
      // Compares the lists element by element in order; two null lists count as equal.
      return Objects.equals(vms, that.vms);
   }

   @Override
   public int hashCode() {
      // Mixes the base hash with vms, matching the fields that equals checks.
      return Objects.hash(super.hashCode(), vms);
   }

   @Override
   public String toString() {
      return "VAppTemplateDetails{" +
             "vms=" + vms +
             ". id='" + id + '\'' +
             ", orgId='" + orgId + '\'' +
             ", name='" + name + '\'' +
             ", vdcId='" + vdcId + '\'' +
             ", vdcName='" + vdcName + '\'' +
             ", catalogId='" + catalogId + '\'' +
             ", catalogName='" + catalogName + '\'' +
             ", sourceCatalogItemId='" + sourceCatalogItemId + '\'' +
             ", createdOn=" + createdOn +
             "', replicated=" + replicated +
             '}';
   }
}
