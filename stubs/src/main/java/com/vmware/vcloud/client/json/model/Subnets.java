// Stand-in for the cloud director JSON API model Subnets: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

import java.util.List;

public class Subnets {
   public final List<Subnet> values;
   public Subnets(List<Subnet> values) {
      this.values = values;
   }
}
