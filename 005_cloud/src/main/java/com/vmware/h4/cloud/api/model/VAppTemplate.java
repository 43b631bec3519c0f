/*
 * Describes a vApp template with its catalog placement and its VMs, built by Jackson from JSON
 * whose keys are the public constants. The base class holds every field except vms. This class
 * adds the list and extends equality, hashing and printing with it.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class VAppTemplate extends VAppTemplateBase {
   /**
    * Each constant is a JSON key that the constructor binds, so changing a value changes which key
    * is accepted on input.
    */
   public static final String ID_FIELD = "id";
   public static final String ORG_FIELD = "org";
   public static final String NAME_FIELD = "name";
   public static final String VDC_ID_FIELD = "vdcId";
   public static final String VDC_NAME_FIELD = "vdcName";
   public static final String CATALOG_FIELD = "catalog";
   public static final String CATALOG_NAME_FIELD = "catalogName";
   public static final String SOURCE_CATALOG_ITEM_FIELD = "sourceCatalogItemId";
   public static final String CREATED_ON_FIELD = "createdOn";
   public static final String REPLICATED_FIELD = "replicated";
   public static final String VMS_FIELD = "vms";

   public final List<VirtualMachine> vms;

   /**
    * The JSON names differ from the parameter names in two places: "org" fills orgId and "catalog"
    * fills catalogId. VAppTemplateDetails instead reads "orgId" and "catalogId" for the same
    * values.
    */
   @JsonCreator
   public VAppTemplate(@JsonProperty(ID_FIELD) String id,
                       @JsonProperty(ORG_FIELD) String orgId,
                       @JsonProperty(NAME_FIELD) String name,
                       @JsonProperty(VDC_ID_FIELD) String vdcId,
                       @JsonProperty(VDC_NAME_FIELD) String vdcName,
                       @JsonProperty(CATALOG_FIELD) String catalogId,
                       @JsonProperty(CATALOG_NAME_FIELD) String catalogName,
                       @JsonProperty(SOURCE_CATALOG_ITEM_FIELD) String sourceCatalogItemId,
                       @JsonProperty(CREATED_ON_FIELD) long createdOn,
                       @JsonProperty(REPLICATED_FIELD) boolean replicated,
                       @JsonProperty(VMS_FIELD) List<VirtualMachine> vms) {
      super(id, orgId, name, vdcId, vdcName, catalogId, catalogName, sourceCatalogItemId, createdOn, replicated);
      this.vms = vms;
   }


   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // The getClass comparison admits only exact VAppTemplate instances, so a subclass instance
      // or a sibling type such as VAppTemplateDetails never compares equal.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      // The base equals repeats the class check and then compares all ten shared fields before vms
      // is looked at.
      if (!super.equals(o)) {
         return false;
      }
      VAppTemplate vAppTemplate = (VAppTemplate) o;
      // List equality is element by element and in order. Two null lists count as equal.
      return Objects.equals(vms, vAppTemplate.vms);
   }

   @Override
   public int hashCode() {
      // Mixes the base hash with vms, so templates that are equal also hash alike.
      return Objects.hash(super.hashCode(), vms);
   }

   @Override
   public String toString() {
      return "VAppTemplate{" +
             "vms=" + vms +
             ", id='" + id + '\'' +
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
