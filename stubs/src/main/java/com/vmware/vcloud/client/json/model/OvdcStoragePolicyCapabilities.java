// Stand-in for the cloud director JSON API model OvdcStoragePolicyCapabilities: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

import java.util.List;

public class OvdcStoragePolicyCapabilities {
   public final List<OvdcStoragePolicyCapabilities.Capability> values;
   public OvdcStoragePolicyCapabilities(List<OvdcStoragePolicyCapabilities.Capability> values) {
      this.values = values;
   }
   public static class Capability {
      public final String value;
      public Capability(String value) {
         this.value = value;
      }
   }
}
