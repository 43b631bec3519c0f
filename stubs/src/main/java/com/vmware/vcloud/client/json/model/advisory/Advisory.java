// Stand-in for the cloud director JSON API model Advisory: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model.advisory;

public class Advisory {
   public final String id;
   public final String displayStart;
   public final String displayEnd;
   public final String message;
   public final String priority;
   public final String source;
   public final String targetId;
   public Advisory(String id, String displayStart, String displayEnd, String message, String priority, String source, String targetId) {
      this.id = id;
      this.displayStart = displayStart;
      this.displayEnd = displayEnd;
      this.message = message;
      this.priority = priority;
      this.source = source;
      this.targetId = targetId;
   }
}
