// Stand-in for the cloud director API schema type ImportVmIntoExistingVAppParamsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5.extension;

import java.util.ArrayList;
import java.util.List;

public class ImportVmIntoExistingVAppParamsType {
   private List<ImportedDiskType> importedDisk;
   private Boolean sourceMove;
   private com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType vApp;
   private com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType vdcStorageProfile;
   private String vmDescription;
   private String vmMoRef;
   private String vmName;
   public List<ImportedDiskType> getImportedDisk() { if (importedDisk == null) importedDisk = new ArrayList<>(); return importedDisk; }
   public Boolean isSourceMove() { return sourceMove; }
   public void setSourceMove(Boolean v) { this.sourceMove = v; }
   public com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType getVApp() { return vApp; }
   public void setVApp(com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType v) { this.vApp = v; }
   public com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType getVdcStorageProfile() { return vdcStorageProfile; }
   public void setVdcStorageProfile(com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType v) { this.vdcStorageProfile = v; }
   public String getVmDescription() { return vmDescription; }
   public void setVmDescription(String v) { this.vmDescription = v; }
   public String getVmMoRef() { return vmMoRef; }
   public void setVmMoRef(String v) { this.vmMoRef = v; }
   public String getVmName() { return vmName; }
   public void setVmName(String v) { this.vmName = v; }
}
