// Stand-in for the cloud director API schema type SupportedHardwareVersionsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class SupportedHardwareVersionsType {
   private List<HardwareVersionType> supportedHardwareVersion;
   public List<HardwareVersionType> getSupportedHardwareVersion() { if (supportedHardwareVersion == null) supportedHardwareVersion = new ArrayList<>(); return supportedHardwareVersion; }
}
