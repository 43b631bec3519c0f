/*
 * Persists one firewall rule of a VAppNetworkDescriptor as a row of the firewall_rule table and
 * turns it back into the API rule. The second constructor copies every field of the API rule. It
 * turns the nested protocol and the source and destination VM selections into embedded values and
 * ties the row to its owning VAppNetworkDescriptorEntity. toFirewallRule rebuilds the API rule
 * from the stored columns. FirewallServiceEntity creates these rows and keeps them in its rule
 * list, whose mappedBy points at the vAppNetworkDescriptor field here.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "firewall_rule")
public class FirewallRuleEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "firewall_rule_seq_gen")
    @SequenceGenerator(name = "firewall_rule_seq_gen", sequenceName = "firewall_rule_id_seq")
    private int id;
    /**
     * Copied as given and not used for ordering in this mapping; a null position is stored as
     * null.
     */
    private Integer position;
    /**
     * The rule's identifier from the API model, kept as a plain column with no uniqueness rule in
     * this mapping.
     */
    private String firewallRuleId;
    private Boolean isEnabled;
    private Boolean matchOnTranslate;
    private String description;
    private String policy;
    /**
     * Embedded without overrides, so its columns take the embeddable's own field names. It stays
     * null when the API rule has no protocol.
     */
    @Embedded
    private FirewallRuleProtocolEntity protocol;
    private String icmpSubType;
    private Integer port;
    private String destinationPortRange;
    private String destinationIp;
    /**
     * The same embeddable type is used twice, for destination and for source. Each use renames
     * vmName, vmNicId and ipType to prefixed columns; without these overrides both would map to
     * the same column names.
     */
    @AttributeOverrides({
            @AttributeOverride(name = "vmName", column = @Column(name = "destination_vm_name")),
            @AttributeOverride(name = "vmNicId", column = @Column(name = "destination_vm_nic_id")),
            @AttributeOverride(name = "ipType", column = @Column(name = "destination_ip_type"))})
    @Embedded
    private FirewallVmSelectionEntity destinationVm;
    private Integer sourcePort;
    private String sourcePortRange;
    private String sourceIp;
    @AttributeOverrides({
            @AttributeOverride(name = "vmName", column = @Column(name = "source_vm_name")),
            @AttributeOverride(name = "vmNicId", column = @Column(name = "source_vm_nic_id")),
            @AttributeOverride(name = "ipType", column = @Column(name = "source_ip_type"))})
    @Embedded
    private FirewallVmSelectionEntity sourceVm;
    private String direction;
    private Boolean enableLogging;

    /**
     * The field name must stay vAppNetworkDescriptor because FirewallServiceEntity's mappedBy
     * refers to it. The join column is not nullable, so a rule cannot be saved without an owning
     * descriptor. The lazy fetch loads the descriptor only when it is accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_vapp_network_descriptor"), nullable = false)
    private VAppNetworkDescriptorEntity vAppNetworkDescriptor;

    /**
     * Lets the persistence provider create instances when loading rows.
     */
    public FirewallRuleEntity() {
    }

    /**
     * Expects a non-null firewallRule, since its fields are read directly; the descriptor argument
     * becomes the owner stored in the join column.
     */
    public FirewallRuleEntity(VAppNetworkDescriptor.FirewallRule firewallRule,
                              VAppNetworkDescriptorEntity vAppNetworkDescriptor) {
        this.firewallRuleId = firewallRule.id;
        this.position = firewallRule.position;
        this.isEnabled = firewallRule.isEnabled;
        this.matchOnTranslate = firewallRule.matchOnTranslate;
        this.description = firewallRule.description;
        this.policy = firewallRule.policy;
        // Nested objects are converted only when present, and the same holds for both VM
        // selections below. A missing protocol or VM selection leaves the embedded field null
        // rather than building an empty value.
        if (firewallRule.protocol != null) {
            this.protocol = new FirewallRuleProtocolEntity(firewallRule.protocol);
        }
        this.icmpSubType = firewallRule.icmpSubType;
        this.port = firewallRule.port;
        this.destinationPortRange = firewallRule.destinationPortRange;
        this.destinationIp = firewallRule.destinationIp;
        if (firewallRule.destinationVm != null) {
            this.destinationVm = new FirewallVmSelectionEntity(firewallRule.destinationVm);
        }
        this.sourcePort = firewallRule.sourcePort;
        this.sourcePortRange = firewallRule.sourcePortRange;
        this.sourceIp = firewallRule.sourceIp;
        if (firewallRule.sourceVm != null) {
            this.sourceVm = new FirewallVmSelectionEntity(firewallRule.sourceVm);
        }
        this.direction = firewallRule.direction;
        this.enableLogging = firewallRule.enableLogging;
        this.vAppNetworkDescriptor = vAppNetworkDescriptor;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirewallRuleId() {
        return firewallRuleId;
    }

    public void setFirewallRuleId(String firewallRuleId) {
        this.firewallRuleId = firewallRuleId;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    /**
     * Exposes isEnabled under the name getEnabled; null means the API rule carried no value.
     */
    public Boolean getEnabled() {
        return isEnabled;
    }

    public void setEnabled(Boolean enabled) {
        isEnabled = enabled;
    }

    public Boolean getMatchOnTranslate() {
        return matchOnTranslate;
    }

    public void setMatchOnTranslate(Boolean matchOnTranslate) {
        this.matchOnTranslate = matchOnTranslate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public FirewallRuleProtocolEntity getProtocol() {
        return protocol;
    }

    public void setProtocol(FirewallRuleProtocolEntity protocol) {
        this.protocol = protocol;
    }

    public String getIcmpSubType() {
        return icmpSubType;
    }

    public void setIcmpSubType(String icmpSubType) {
        this.icmpSubType = icmpSubType;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getDestinationPortRange() {
        return destinationPortRange;
    }

    public void setDestinationPortRange(String destinationPortRange) {
        this.destinationPortRange = destinationPortRange;
    }

    public String getDestinationIp() {
        return destinationIp;
    }

    public void setDestinationIp(String destinationIp) {
        this.destinationIp = destinationIp;
    }

    public FirewallVmSelectionEntity getDestinationVm() {
        return destinationVm;
    }

    public void setDestinationVm(
            FirewallVmSelectionEntity destinationVm) {
        this.destinationVm = destinationVm;
    }

    public Integer getSourcePort() {
        return sourcePort;
    }

    public void setSourcePort(Integer sourcePort) {
        this.sourcePort = sourcePort;
    }

    public String getSourcePortRange() {
        return sourcePortRange;
    }

    public void setSourcePortRange(String sourcePortRange) {
        this.sourcePortRange = sourcePortRange;
    }

    public String getSourceIp() {
        return sourceIp;
    }

    public void setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
    }

    public FirewallVmSelectionEntity getSourceVm() {
        return sourceVm;
    }

    public void setSourceVm(FirewallVmSelectionEntity sourceVm) {
        this.sourceVm = sourceVm;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public Boolean getEnableLogging() {
        return enableLogging;
    }

    public void setEnableLogging(Boolean enableLogging) {
        this.enableLogging = enableLogging;
    }

    /**
     * Reverses the constructor. Arguments are passed by position and must follow the FirewallRule
     * constructor's order; swapping neighbours of the same type, such as description and policy,
     * would still compile. Null embedded parts come back as null, and the database id and owner
     * are dropped.
     */
    public VAppNetworkDescriptor.FirewallRule toFirewallRule() {
        return new VAppNetworkDescriptor.FirewallRule(
                firewallRuleId,
                position,
                isEnabled,
                matchOnTranslate,
                description,
                policy,
                protocol != null ? protocol.toFirewallRuleProtocol() : null,
                icmpSubType,
                port,
                destinationPortRange,
                destinationIp,
                destinationVm != null ? destinationVm.toVmSelection() : null,
                sourcePort,
                sourcePortRange,
                sourceIp,
                sourceVm != null ? sourceVm.toVmSelection() : null,
                direction,
                enableLogging
        );
    }

}
