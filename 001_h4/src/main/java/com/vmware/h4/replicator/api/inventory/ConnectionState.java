/*
 * Names the five connection states an inventory record can carry.
 */
package com.vmware.h4.replicator.api.inventory;

import com.vmware.h4.api.versioning.Since;

@Since("4.5")
public enum ConnectionState {
   connected,
   disconnected,
   orphaned,
   inaccessible,
   invalid;
}
