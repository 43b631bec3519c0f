/*
 * Carries the facts shared by template views: ids, the names of the org, VDC and catalog, the
 * source catalog item, the creation time and a replicated flag. Subclasses add a VM list and chain
 * to the equals and hashCode here.
 */
package com.vmware.h4.cloud.api.model;

import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

public class VAppTemplateBase {

   public final String id;
   public final String orgId;
   public final String name;
   public final String vdcId;
   public final String vdcName;
   public final String catalogId;
   public final String catalogName;
   @Since("4.6")
   public final String sourceCatalogItemId;
   public final long createdOn;
   public final boolean replicated;

   /**
    * A plain positional constructor with no JSON annotations. Subclasses pass values in exactly
    * this order, with catalogId before catalogName and createdOn before replicated.
    */
   public VAppTemplateBase(String id, String orgId, String name, String vdcId, String vdcName,
                           String catalogId, String catalogName, String sourceCatalogItemId,
                           long createdOn, boolean replicated) {
      this.id = id;
      this.orgId = orgId;
      this.name = name;
      this.vdcId = vdcId;
      this.vdcName = vdcName;
      this.catalogId = catalogId;
      this.catalogName = catalogName;
      this.sourceCatalogItemId = sourceCatalogItemId;
      this.createdOn = createdOn;
      this.replicated = replicated;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // Requires an exact class match, unlike VAppBase. A base instance never equals a subclass
      // instance, and two different subclasses never equal each other.
      if (o == null || getClass() != o.getClass()) return false;
      VAppTemplateBase that = (VAppTemplateBase) o;
      // Compares createdOn and replicated with == first, then the eight string fields with
      // Objects.equals, where two nulls count as equal.
      return createdOn == that.createdOn && replicated == that.replicated &&
                 Objects.equals(id, that.id) && Objects.equals(orgId, that.orgId) &&
                 Objects.equals(name, that.name) && Objects.equals(vdcId, that.vdcId) &&
                 Objects.equals(vdcName, that.vdcName) && Objects.equals(catalogId, that.catalogId) &&
                 Objects.equals(catalogName, that.catalogName) && Objects.equals(sourceCatalogItemId, that.sourceCatalogItemId);
   }

   @Override
   public int hashCode() {
      // Hashes the same ten fields that equals compares, in the same set, so equal objects hash
      // alike.
      return Objects.hash(id, orgId, name, vdcId, vdcName, catalogId, catalogName, sourceCatalogItemId, createdOn, replicated);
   }

   @Override
   public String toString() {
      return "VAppTemplateBase{" +
             "id='" + id + '\'' +
             ", orgId='" + orgId + '\'' +
             ", name='" + name + '\'' +
             ", vdcId='" + vdcId + '\'' +
             ", vdcName='" + vdcName + '\'' +
             ", catalogId='" + catalogId + '\'' +
             ", catalogName='" + catalogName + '\'' +
             ", sourceCatalogItemId='" + sourceCatalogItemId + '\'' +
             ", createdOn=" + createdOn +
             "', replicated=" + replicated
             + '}';
   }
}
