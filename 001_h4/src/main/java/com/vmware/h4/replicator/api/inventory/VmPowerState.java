/*
 * Three power states a VmInfo can report. In JSON they appear as these exact constant names.
 */
package com.vmware.h4.replicator.api.inventory;

public enum VmPowerState {
    poweredOff,
    poweredOn,
    suspended
}
