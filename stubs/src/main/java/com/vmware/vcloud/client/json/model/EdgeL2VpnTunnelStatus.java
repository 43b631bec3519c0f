// Stand-in for the cloud director JSON API model EdgeL2VpnTunnelStatus: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model;

public class EdgeL2VpnTunnelStatus {
   public final String failureReason;
   public final EdgeL2VpnTunnelStatus.RuntimeStatus runtimeStatus;
   public EdgeL2VpnTunnelStatus(String failureReason, EdgeL2VpnTunnelStatus.RuntimeStatus runtimeStatus) {
      this.failureReason = failureReason;
      this.runtimeStatus = runtimeStatus;
   }
   public enum RuntimeStatus {
      UP, DOWN, INVALID, UNKNOWN;
   }
}
