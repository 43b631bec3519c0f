/*
 * Immutable value holding a replicator's identity, network address, its secure and plain ports,
 * the sha and sni strings, and runtimeId and version. Jackson builds it from JSON through the
 * annotated constructor. Instances never change: withLwdproxySha512 derives a copy in which only
 * the sha value differs. equals, hashCode and toString cover the same eight fields, so two
 * instances built from identical JSON compare equal and hash alike.
 */
package com.vmware.h4.replicator.api.lwd;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;
import java.util.UUID;

public class LwdSettings {
   public final UUID replicatorId;
   public final String address;
   public final int securePort;
   public final int plainPort;

   public final String sha;
   public final String sni;

   @Since("4.2")
   public final UUID runtimeId;
   @Since("4.2")
   public final Long version;

   /**
    * Jackson maps each JSON property to the parameter of the same name. Under its default settings
    * a missing property arrives as null for the object fields and as 0 for the two int ports.
    */
   @JsonCreator
   public LwdSettings(@JsonProperty("replicatorId") UUID replicatorId,
         @JsonProperty("address") String address,
         @JsonProperty("securePort") int securePort,
         @JsonProperty("plainPort") int plainPort,
         @JsonProperty("sha") String sha,
         @JsonProperty("sni") String sni,
         @JsonProperty("runtimeId") UUID runtimeId,
         @JsonProperty("version") Long version)
   {
      this.replicatorId = replicatorId;
      this.address = address;
      this.securePort = securePort;
      this.plainPort = plainPort;
      this.sha = sha;
      this.sni = sni;
      this.runtimeId = runtimeId;
      this.version = version;
   }

   /**
    * Returns a new instance instead of changing this one, and passes every other field through in
    * constructor order. The argument lands in sha, so a caller still holding the old reference
    * keeps seeing the old value.
    */
   public LwdSettings withLwdproxySha512(String lwdproxySha512) {
      return new LwdSettings(replicatorId, address, securePort, plainPort, lwdproxySha512, sni, runtimeId, version);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof LwdSettings)) return false;
      LwdSettings that = (LwdSettings) o;
      return securePort == that.securePort &&
            plainPort == that.plainPort &&
            Objects.equals(replicatorId, that.replicatorId) &&
            Objects.equals(address, that.address) &&
            Objects.equals(sha, that.sha) &&
            Objects.equals(sni, that.sni) &&
            Objects.equals(runtimeId, that.runtimeId) &&
            Objects.equals(version, that.version);
   }

   @Override
   public int hashCode() {
      return Objects.hash(replicatorId, address, securePort, plainPort, sha, sni, runtimeId, version);
   }

   @Override
   public String toString() {
      return "LwdSettings{" +
            "replicatorId=" + replicatorId +
            ", address='" + address + '\'' +
            ", securePort=" + securePort +
            ", plainPort=" + plainPort +
            ", sha='" + sha + '\'' +
            ", sni='" + sni + '\'' +
            ", runtimeId=" + runtimeId +
            ", version=" + version +
            '}';
   }
}
