// Stand-in for the virtualization manager's fault hbr.replica.fault.ArchivalAlreadyConfigured.
package com.vmware.vim.binding.hbr.replica.fault;

public class ArchivalAlreadyConfigured extends HbrFault {
}
