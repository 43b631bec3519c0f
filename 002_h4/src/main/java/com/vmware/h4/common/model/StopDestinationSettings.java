/*
 * Immutable pair of stop options, holding the disk cleanup choice and the cleanupLwdProxyConfig
 * flag, both fixed at construction.
 */
package com.vmware.h4.common.model;

import com.vmware.h4.common.api.DiskCleanup;

public class StopDestinationSettings {
   public final DiskCleanup diskCleanup;
   public final boolean cleanupLwdProxyConfig;

   public StopDestinationSettings(DiskCleanup diskCleanup, boolean cleanupLwdProxyConfig) {
      this.diskCleanup = diskCleanup;
      this.cleanupLwdProxyConfig = cleanupLwdProxyConfig;
   }
}
