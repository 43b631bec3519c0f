/*
 * Immutable pair holding a registered VM's managed object reference and its name.
 */
package com.vmware.h4.replicator.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class RegisteredVmInfo {

    public final ManagedObjectReference moRef;
    public final String name;

    public RegisteredVmInfo(ManagedObjectReference moRef, String name) {
        this.moRef = moRef;
        this.name = name;
    }
}
