/*
 * Embeddable JPA value holding one port-forwarding NAT rule: external address and port, internal
 * address and port, and protocol. Its columns live in the table of whichever entity embeds it. The
 * constructor copies the five fields from the API rule and toPortForwardingNatRule builds a new
 * one, so a rule round-trips field for field.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor;

import javax.persistence.Embeddable;

/**
 * Has no id of its own; it exists only as part of the owning entity's row.
 */
@Embeddable
public class PortForwardingNatRuleEntity {

    private String externalIpAddress;
    /**
     * Ports are primitive ints, so they always have a value; a rule made with the no-arg
     * constructor reads 0 until set.
     */
    private int externalPort;
    private String internalIpAddress;
    private int internalPort;
    private String protocol;

    /**
     * No-arg constructor lets JPA create the value before filling its fields from the columns.
     */
    public PortForwardingNatRuleEntity() { }

    public PortForwardingNatRuleEntity(VAppNetworkDescriptor.PortForwardingNatRule portForwardingNatRule) {
        this.externalIpAddress = portForwardingNatRule.externalIpAddress;
        this.externalPort = portForwardingNatRule.externalPort;
        this.internalIpAddress = portForwardingNatRule.internalIpAddress;
        this.internalPort = portForwardingNatRule.internalPort;
        this.protocol = portForwardingNatRule.protocol;
    }

    public String getExternalIpAddress() {
        return externalIpAddress;
    }

    public void setExternalIpAddress(String externalIpAddress) {
        this.externalIpAddress = externalIpAddress;
    }

    public int getExternalPort() {
        return externalPort;
    }

    public void setExternalPort(int externalPort) {
        this.externalPort = externalPort;
    }

    public String getInternalIpAddress() {
        return internalIpAddress;
    }

    public void setInternalIpAddress(String internalIpAddress) {
        this.internalIpAddress = internalIpAddress;
    }

    public int getInternalPort() {
        return internalPort;
    }

    public void setInternalPort(int internalPort) {
        this.internalPort = internalPort;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Returns a new API rule on each call, so changing it does not touch this embedded value.
     */
    public VAppNetworkDescriptor.PortForwardingNatRule toPortForwardingNatRule() {
        return new VAppNetworkDescriptor.PortForwardingNatRule(this.externalIpAddress, this.externalPort,
                this.internalIpAddress, this.internalPort, this.protocol);
    }
}
