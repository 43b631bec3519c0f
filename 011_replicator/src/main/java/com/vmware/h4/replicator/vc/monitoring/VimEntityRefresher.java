/*
 * Fetches current info for a batch of managed object references over one connection; VimMonitor
 * treats any requested entity left out of the result as missing.
 */
package com.vmware.h4.replicator.vc.monitoring;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiSettings;

import java.util.List;

public interface VimEntityRefresher<ENTITY_INFO> {
   List<ENTITY_INFO> refresh(VlsiSettings conSettings, List<ManagedObjectReference> refs);
}
