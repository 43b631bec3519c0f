// Stand-in for the cloud director JSON API model IpRanges: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

import java.util.List;

public class IpRanges {
   public final List<IpRange> values;
   public IpRanges(List<IpRange> values) {
      this.values = values;
   }
}
