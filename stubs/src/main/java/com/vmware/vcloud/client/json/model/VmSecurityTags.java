// Stand-in for the cloud director JSON API model VmSecurityTags: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

import java.util.List;

public class VmSecurityTags {
   public final List<String> tags;
   public VmSecurityTags(List<String> tags) {
      this.tags = tags;
   }
}
