// Stand-in for the cloud director client's RelationType: link relations by their wire name.
package com.vmware.vcloud.client.util;

public enum RelationType {
   UP("up"), DOWN("down"), EDIT("edit");

   public final String val;

   RelationType(String val) {
      this.val = val;
   }
}
