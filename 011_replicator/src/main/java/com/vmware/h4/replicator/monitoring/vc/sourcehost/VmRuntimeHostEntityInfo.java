package com.vmware.h4.replicator.monitoring.vc.sourcehost;

import com.vmware.h4.replicator.vc.monitoring.EntityInfo;

import java.util.Arrays;
import java.util.Objects;

/**
 * A VM paired with the certificate of the host it runs on (null when the host was not reported
 * or has none).
 */
public class VmRuntimeHostEntityInfo implements EntityInfo {
   public final EntityKey key;
   public final byte[] hostCertificate;

   public VmRuntimeHostEntityInfo(EntityKey key, byte[] hostCertificate) {
      this.key = key;
      this.hostCertificate = hostCertificate;
   }

   @Override
   public EntityKey getKey() {
      return key;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      VmRuntimeHostEntityInfo that = (VmRuntimeHostEntityInfo) o;
      return Objects.equals(key, that.key) && Arrays.equals(hostCertificate, that.hostCertificate);
   }

   @Override
   public int hashCode() {
      return 31 * Objects.hashCode(key) + Arrays.hashCode(hostCertificate);
   }

   @Override
   public String toString() {
      return "VmRuntimeHostEntityInfo{key=" + key + "}";
   }
}
