/*
 * Holds a unique-constraint name as a shared string constant.
 */
package com.vmware.h4.replicator.model;

public class SqlConst {
   public static final String UK_EDGE_VM_ID = "uk_edge_vm_id";
}
