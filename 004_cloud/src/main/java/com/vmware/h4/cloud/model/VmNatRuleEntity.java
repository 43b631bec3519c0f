/*
 * A JPA embeddable of a VM NAT rule. The rule constructor copies the external address, both ports,
 * the protocol, the VM name and the NIC id, and toVmNatRule rebuilds the descriptor rule from
 * them. The no-argument constructor serves JPA.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor;

import javax.persistence.Embeddable;

/**
 * Embedded in NatRuleEntity, where every column gets a vm_ prefix.
 */
@Embeddable
public class VmNatRuleEntity {

    private String externalIpAddress;

    /**
     * The ports and the NIC id are primitive ints here, unlike the string ports of the gateway
     * rule, so a value that was never assigned reads as 0.
     */
    private int externalPort;

    private int internalPort;

    private String protocol;

    private String vmName;

    private int vmNicId;

    public VmNatRuleEntity() {
    }

    public VmNatRuleEntity(VAppNetworkDescriptor.VmNatRule vmNatRule) {
        this.externalIpAddress = vmNatRule.externalIpAddress;
        this.externalPort = vmNatRule.externalPort;
        this.internalPort = vmNatRule.internalPort;
        this.protocol = vmNatRule.protocol;
        this.vmName = vmNatRule.vmName;
        this.vmNicId = vmNatRule.vmNicId;
    }

    public VAppNetworkDescriptor.VmNatRule toVmNatRule() {
        return new VAppNetworkDescriptor.VmNatRule(externalIpAddress, externalPort, internalPort, protocol, vmName,
                vmNicId);
    }
}
