// Stand-in for the cloud director client's VcdApiUtil: converts between URNs, hrefs and ids and finds links.
package com.vmware.vcloud.client.util;

import com.vmware.vcloud.api.rest.schema_v1_5.LinkType;
import com.vmware.vcloud.client.VcloudClient;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class VcdApiUtil {
   private VcdApiUtil() {
   }

   public static String urn2id(String urn) {
      return urn == null ? null : urn.substring(urn.lastIndexOf(':') + 1);
   }

   public static UUID urn2uuid(String urn) {
      return urn == null ? null : UUID.fromString(urn2id(urn));
   }

   public static String href2id(String href) {
      if (href == null) {
         return null;
      }
      String last = href.replaceAll("/+$", "");
      last = last.substring(last.lastIndexOf('/') + 1);
      return last.length() > 36 && last.charAt(last.length() - 37) == '-' ? last.substring(last.length() - 36) : urn2id(last);
   }

   public static String id2urn(String type, String id) {
      return id == null || id.startsWith("urn:") ? id : "urn:vcloud:" + type + ":" + id;
   }

   public static String id2taskUrn(String id) {
      return id2urn("task", id);
   }

   public static String id2networkUrn(String id) {
      return id2urn("network", id);
   }

   public static Optional<LinkType> findByRel(RelationType rel, List<LinkType> links) {
      return findByRel(rel.val, links);
   }

   public static Optional<LinkType> findByRel(String rel, List<LinkType> links) {
      return links == null ? Optional.empty() : links.stream().filter(l -> rel.equals(l.getRel())).findFirst();
   }

   public static boolean isGivenVersionOrLater(VcloudClient client, String version) {
      return compareVersions(client.settings.apiVersion, version) >= 0;
   }

   public static int compareVersions(String a, String b) {
      String[] x = a.split("\\."), y = b.split("\\.");
      for (int i = 0; i < Math.max(x.length, y.length); i++) {
         int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
         if (d != 0) {
            return d;
         }
      }
      return 0;
   }
}
