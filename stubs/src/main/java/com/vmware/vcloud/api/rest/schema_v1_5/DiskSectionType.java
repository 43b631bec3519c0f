// Stand-in for the cloud director API schema type DiskSectionType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class DiskSectionType {
   private List<DiskSettingsType> diskSettings;
   public List<DiskSettingsType> getDiskSettings() { if (diskSettings == null) diskSettings = new ArrayList<>(); return diskSettings; }
}
