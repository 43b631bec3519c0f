/*
 * Stores a firewall rule's protocol selection as columns embedded in the owning rule's row and
 * turns it back into the API protocol object. The constructor copies the API's flags, mapping its
 * any field to anyProtocol, and toFirewallRuleProtocol passes the five values back in the same
 * order.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor;

import javax.persistence.Embeddable;

@Embeddable
public class FirewallRuleProtocolEntity {

    /**
     * Wrapper types keep null distinct from false, so an unset flag round-trips as null.
     */
    private Boolean tcp;
    private Boolean udp;
    private Boolean icmp;
    private Boolean anyProtocol;
    private String other;

    public FirewallRuleProtocolEntity() {
    }

    public FirewallRuleProtocolEntity(VAppNetworkDescriptor.FirewallRuleProtocol firewallRuleProtocol) {
        this.tcp = firewallRuleProtocol.tcp;
        this.udp = firewallRuleProtocol.udp;
        this.icmp = firewallRuleProtocol.icmp;
        this.anyProtocol = firewallRuleProtocol.any;
        this.other = firewallRuleProtocol.other;
    }

    public Boolean getTcp() {
        return tcp;
    }

    public void setTcp(Boolean tcp) {
        this.tcp = tcp;
    }

    public Boolean getUdp() {
        return udp;
    }

    public void setUdp(Boolean udp) {
        this.udp = udp;
    }

    public Boolean getIcmp() {
        return icmp;
    }

    public void setIcmp(Boolean icmp) {
        this.icmp = icmp;
    }

    public Boolean getAnyProtocol() {
        return anyProtocol;
    }

    public void setAnyProtocol(Boolean anyProtocol) {
        this.anyProtocol = anyProtocol;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    /**
     * Arguments are positional; tcp, udp and icmp are all Boolean, so a reordering here would
     * still compile.
     */
    public VAppNetworkDescriptor.FirewallRuleProtocol toFirewallRuleProtocol() {
        return new VAppNetworkDescriptor.FirewallRuleProtocol(tcp, udp, icmp, anyProtocol, other);
    }

}
