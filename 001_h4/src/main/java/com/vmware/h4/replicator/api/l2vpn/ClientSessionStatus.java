/*
 * Two states a ClientSession can report. In JSON they appear by constant name.
 */
package com.vmware.h4.replicator.api.l2vpn;

import com.vmware.h4.api.versioning.Since;

@Since("4.2")
public enum ClientSessionStatus {
    UP, DOWN
}
