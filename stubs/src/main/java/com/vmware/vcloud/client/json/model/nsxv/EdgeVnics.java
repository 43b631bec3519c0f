// Stand-in for the cloud director JSON API model EdgeVnics: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model.nsxv;

import java.util.List;

public class EdgeVnics {
   public final List<EdgeVnics.Vnic> vnics;
   public EdgeVnics(List<EdgeVnics.Vnic> vnics) {
      this.vnics = vnics;
   }
   public static class Vnic {
      public final Integer index;
      public final String type;
      public final EdgeVnics.SubInterfaces subInterfaces;
      public Vnic(Integer index, String type, EdgeVnics.SubInterfaces subInterfaces) {
         this.index = index;
         this.type = type;
         this.subInterfaces = subInterfaces;
      }
   }
   public static class SubInterfaces {
      public final List<EdgeVnics.SubInterface> subInterfaces;
      public SubInterfaces(List<EdgeVnics.SubInterface> subInterfaces) {
         this.subInterfaces = subInterfaces;
      }
   }
   public static class SubInterface {
      public final Integer index;
      public final String logicalSwitchId;
      public final Integer tunnelId;
      public SubInterface(Integer index, String logicalSwitchId, Integer tunnelId) {
         this.index = index;
         this.logicalSwitchId = logicalSwitchId;
         this.tunnelId = tunnelId;
      }
   }
}
