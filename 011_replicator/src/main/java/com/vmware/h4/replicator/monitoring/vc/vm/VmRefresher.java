/*
 * Refresher contract for VM snapshots, implemented with the property collector by
 * VimPCVmRefresher.
 */
package com.vmware.h4.replicator.monitoring.vc.vm;

import com.vmware.h4.replicator.vc.monitoring.VimEntityRefresher;

public interface VmRefresher 
    extends  VimEntityRefresher<VmEntityInfo>
{

}
