// Stand-in for the cloud director JSON API model EdgeIpsecStatistics: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model.nsxv;

import java.util.List;

public class EdgeIpsecStatistics {
   public final List<EdgeIpsecStatistics.SiteStatistic> siteStatistics;
   public EdgeIpsecStatistics(List<EdgeIpsecStatistics.SiteStatistic> siteStatistics) {
      this.siteStatistics = siteStatistics;
   }
   public static class SiteStatistic {
      public final String siteId;
      public final EdgeIpsecStatistics.IkeStatus ikeStatus;
      public SiteStatistic(String siteId, EdgeIpsecStatistics.IkeStatus ikeStatus) {
         this.siteId = siteId;
         this.ikeStatus = ikeStatus;
      }
   }
   public static class IkeStatus {
      public final String channelStatus;
      public final String failureMessage;
      public IkeStatus(String channelStatus, String failureMessage) {
         this.channelStatus = channelStatus;
         this.failureMessage = failureMessage;
      }
   }
}
