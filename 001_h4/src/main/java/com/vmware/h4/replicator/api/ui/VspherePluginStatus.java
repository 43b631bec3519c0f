/*
 * Four constants naming a vSphere plugin status, from OK to UNKNOWN.
 */
package com.vmware.h4.replicator.api.ui;

public enum VspherePluginStatus {
   OK,
   OUTDATED,
   MISSING,
   UNKNOWN
}
