/*
 * A JPA embeddable copy of a gateway NAT rule from VAppNetworkDescriptor. The rule constructor
 * copies its six fields, including the ports as strings, and toGatewayNatRule builds a new rule
 * from them, so a stored rule reads back with the same values. JPA uses the no-argument
 * constructor to create the object before filling its fields.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor;

import javax.persistence.Embeddable;

/**
 * Embedded in NatRuleEntity; its protocol column is renamed to gateway_protocol there.
 */
@Embeddable
public class GatewayNatRuleEntity {

    private String originalIp;

    private String originalPort;

    private String translatedIp;

    private String translatedPort;

    private String protocol;

    private String icmpSubType;

    public GatewayNatRuleEntity() {
    }

    public GatewayNatRuleEntity(VAppNetworkDescriptor.GatewayNatRule gatewayNatRule) {
        this.originalIp = gatewayNatRule.originalIp;
        this.originalPort = gatewayNatRule.originalPort;
        this.translatedIp = gatewayNatRule.translatedIp;
        this.translatedPort = gatewayNatRule.translatedPort;
        this.protocol = gatewayNatRule.protocol;
        this.icmpSubType = gatewayNatRule.icmpSubType;
    }

    /**
     * Passes the fields in the order originalIp, originalPort, translatedIp, translatedPort,
     * protocol, icmpSubType.
     */
    public VAppNetworkDescriptor.GatewayNatRule toGatewayNatRule() {
        return new VAppNetworkDescriptor.GatewayNatRule(originalIp, originalPort, translatedIp, translatedPort,
                protocol, icmpSubType);
    }
}
