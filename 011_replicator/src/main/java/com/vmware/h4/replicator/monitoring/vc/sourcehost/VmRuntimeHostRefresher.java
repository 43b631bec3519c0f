/*
 * Marks refreshers that produce VmRuntimeHostEntityInfo values.
 */
package com.vmware.h4.replicator.monitoring.vc.sourcehost;

import com.vmware.h4.replicator.vc.monitoring.VimEntityRefresher;

public interface VmRuntimeHostRefresher extends VimEntityRefresher<VmRuntimeHostEntityInfo> {
}
