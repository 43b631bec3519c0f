/*
 * Stores which VM and NIC a firewall rule's source or destination refers to, as columns embedded
 * in the rule row, and converts to and from the API VmSelection. FirewallRuleEntity embeds it
 * twice under renamed columns.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor;

import javax.persistence.Embeddable;

@Embeddable
public class FirewallVmSelectionEntity {

    private String vmName;
    /**
     * A primitive int, so the column always holds a number and cannot record an absent NIC id.
     */
    private int vmNicId;
    private String ipType;

    public FirewallVmSelectionEntity() {
    }

    public FirewallVmSelectionEntity(VAppNetworkDescriptor.VmSelection vmSelection) {
        this.vmName = vmSelection.vmName;
        this.vmNicId = vmSelection.vmNicId;
        this.ipType = vmSelection.ipType;
    }

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    public int getVmNicId() {
        return vmNicId;
    }

    public void setVmNicId(int vmNicId) {
        this.vmNicId = vmNicId;
    }

    public String getIpType() {
        return ipType;
    }

    public void setIpType(String ipType) {
        this.ipType = ipType;
    }

    public VAppNetworkDescriptor.VmSelection toVmSelection() {
        return new VAppNetworkDescriptor.VmSelection(vmName, vmNicId, ipType);
    }

}
