// Stand-in for the cloud director API schema type ImportVmAsVAppParamsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5.extension;

import java.util.ArrayList;
import java.util.List;

public class ImportVmAsVAppParamsType {
   private List<ImportedDiskType> importedDisk;
   private String description;
   private String name;
   private Boolean powerOn;
   private Boolean sourceMove;
   private com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType vdc;
   private com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType vdcStorageProfile;
   private String vmMoRef;
   private String vmName;
   public List<ImportedDiskType> getImportedDisk() { if (importedDisk == null) importedDisk = new ArrayList<>(); return importedDisk; }
   public String getDescription() { return description; }
   public void setDescription(String v) { this.description = v; }
   public String getName() { return name; }
   public void setName(String v) { this.name = v; }
   public Boolean isPowerOn() { return powerOn; }
   public void setPowerOn(Boolean v) { this.powerOn = v; }
   public Boolean isSourceMove() { return sourceMove; }
   public void setSourceMove(Boolean v) { this.sourceMove = v; }
   public com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType getVdc() { return vdc; }
   public void setVdc(com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType v) { this.vdc = v; }
   public com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType getVdcStorageProfile() { return vdcStorageProfile; }
   public void setVdcStorageProfile(com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType v) { this.vdcStorageProfile = v; }
   public String getVmMoRef() { return vmMoRef; }
   public void setVmMoRef(String v) { this.vmMoRef = v; }
   public String getVmName() { return vmName; }
   public void setVmName(String v) { this.vmName = v; }
}
