/*
 * A JPA embeddable holding the mapping mode and the external and internal addresses of a
 * one-to-one basic NAT rule. One constructor copies them from the descriptor rule,
 * toOneToOneBasicNatRule rebuilds that rule from them, and the no-argument constructor serves JPA.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor;

import javax.persistence.Embeddable;

/**
 * Embedded in NatRuleEntity, where every column gets a one_to_one_basic_ prefix.
 */
@Embeddable
public class OneToOneBasicNatRuleEntity {

    private String mappingMode;

    private String externalIpAddress;

    private String internalIpAddress;

    public OneToOneBasicNatRuleEntity() {
    }

    public OneToOneBasicNatRuleEntity(VAppNetworkDescriptor.OneToOneBasicNatRule oneToOneBasicNatRule) {
        this.mappingMode = oneToOneBasicNatRule.mappingMode;
        this.externalIpAddress = oneToOneBasicNatRule.externalIpAddress;
        this.internalIpAddress = oneToOneBasicNatRule.internalIpAddress;
    }

    public VAppNetworkDescriptor.OneToOneBasicNatRule toOneToOneBasicNatRule() {
        return new VAppNetworkDescriptor.OneToOneBasicNatRule(mappingMode, externalIpAddress, internalIpAddress);
    }
}
