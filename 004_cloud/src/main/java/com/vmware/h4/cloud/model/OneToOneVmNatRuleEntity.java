/*
 * Embeddable form of a one-to-one NAT rule bound to a VM NIC: mapping mode, external IP, VM name
 * and NIC id. It is copied field by field from VAppNetworkDescriptor.OneToOneVmNatRule and back.
 * NatRuleEntity embeds it under columns prefixed one_to_one_vm_.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor;

import javax.persistence.Embeddable;

@Embeddable
public class OneToOneVmNatRuleEntity {

    private String mappingMode;

    private String externalIpAddress;

    private String vmName;

    /**
     * A primitive int, so it defaults to 0 when never set. A null value can neither be held nor
     * returned.
     */
    private int vmNicId;

    public OneToOneVmNatRuleEntity() {
    }

    public OneToOneVmNatRuleEntity(VAppNetworkDescriptor.OneToOneVmNatRule oneToOneVmNatRule) {
        this.mappingMode = oneToOneVmNatRule.mappingMode;
        this.externalIpAddress = oneToOneVmNatRule.externalIpAddress;
        this.vmName = oneToOneVmNatRule.vmName;
        this.vmNicId = oneToOneVmNatRule.vmNicId;
    }

    public String getMappingMode() {
        return mappingMode;
    }

    public void setMappingMode(String mappingMode) {
        this.mappingMode = mappingMode;
    }

    public String getExternalIpAddress() {
        return externalIpAddress;
    }

    public void setExternalIpAddress(String externalIpAddress) {
        this.externalIpAddress = externalIpAddress;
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

    /**
     * Rebuilds the API rule with the same four values in constructor order. mappingMode,
     * externalIpAddress and vmName may come back as null.
     */
    public VAppNetworkDescriptor.OneToOneVmNatRule toOneToOneVmNatRule() {
        return new VAppNetworkDescriptor.OneToOneVmNatRule(mappingMode, externalIpAddress, vmName, vmNicId);
    }
}
