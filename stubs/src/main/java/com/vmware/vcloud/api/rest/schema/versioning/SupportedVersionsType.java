// Stand-in for the cloud director API schema type SupportedVersionsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema.versioning;

import java.util.ArrayList;
import java.util.List;

public class SupportedVersionsType {
   private List<VersionInfoType> versionInfo;
   public List<VersionInfoType> getVersionInfo() { if (versionInfo == null) versionInfo = new ArrayList<>(); return versionInfo; }
}
