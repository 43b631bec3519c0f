/*
 * Maps one NAT rule of a vApp network descriptor to a row of the nat_rule table and converts it
 * back again. The constructor copies the plain fields from a VAppNetworkDescriptor.NatRule and
 * wraps each non-null sub-rule (gateway, one-to-one basic, one-to-one VM, port forwarding, VM) in
 * its own embeddable entity. toNatRule does the reverse: it unwraps each sub-rule and turns a
 * missing one into null. Each row belongs to exactly one VAppNetworkDescriptorEntity through a
 * required foreign key, and NatServiceEntity.natRules maps its collection through that same link.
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
@Table(name = "nat_rule")
public class NatRuleEntity {

    /**
     * Surrogate primary key drawn from the nat_rule_id_seq database sequence. It is separate from
     * natRuleId, so two rows may carry the same rule id if they hang off different descriptors.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "nat_rule_seq_gen")
    @SequenceGenerator(name = "nat_rule_seq_gen", sequenceName = "nat_rule_id_seq")
    private int id;

    /**
     * Rule id copied from the descriptor's NatRule.id. It is a nullable Integer, so a rule without
     * an id is stored as NULL rather than 0.
     */
    private Integer natRuleId;

    private String description;

    private String type;

    /**
     * Boxed so that an unknown state round-trips as null. The accessors are named getEnabled and
     * setEnabled, not isEnabled.
     */
    private Boolean isEnabled;

    /**
     * Only the protocol column is renamed, to gateway_protocol, so that it does not clash with the
     * protocol columns of the port forwarding and VM rules. Every other gateway field keeps its
     * default column name.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "protocol", column = @Column(name = "gateway_protocol"))
    })
    private GatewayNatRuleEntity gatewayRule;

    /**
     * The basic and VM one-to-one rules both have mappingMode and externalIpAddress. They are
     * prefixed one_to_one_basic_ and one_to_one_vm_ here so that both can sit in the same row.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "mappingMode", column = @Column(name = "one_to_one_basic_mapping_mode")),
            @AttributeOverride(name = "externalIpAddress", column = @Column(name = "one_to_one_basic_external_ip_address")),
            @AttributeOverride(name = "internalIpAddress", column = @Column(name = "one_to_one_basic_internal_ip_address"))
    })
    private OneToOneBasicNatRuleEntity oneToOneBasicRule;

    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "mappingMode", column = @Column(name = "one_to_one_vm_mapping_mode")),
            @AttributeOverride(name = "externalIpAddress", column = @Column(name = "one_to_one_vm_external_ip_address")),
            @AttributeOverride(name = "vmName", column = @Column(name = "one_to_one_vm_name")),
            @AttributeOverride(name = "vmNicId", column = @Column(name = "one_to_one_vm_nic_id"))
    })
    private OneToOneVmNatRuleEntity oneToOneVmRule;

    /**
     * The port forwarding and VM rules share the field names externalIpAddress, externalPort,
     * internalPort and protocol. These prefixes keep the two sets of columns apart.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "externalIpAddress", column = @Column(name = "port_forwarding_external_ip_address")),
            @AttributeOverride(name = "externalPort", column = @Column(name = "port_forwarding_external_port")),
            @AttributeOverride(name = "internalIpAddress", column = @Column(name = "port_forwarding_internal_ip_address")),
            @AttributeOverride(name = "internalPort", column = @Column(name = "port_forwarding_internal_port")),
            @AttributeOverride(name = "protocol", column = @Column(name = "port_forwarding_vm_protocol"))
    })
    private PortForwardingNatRuleEntity portForwardingRule;

    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "externalIpAddress", column = @Column(name = "vm_external_ip_address")),
            @AttributeOverride(name = "externalPort", column = @Column(name = "vm_external_port")),
            @AttributeOverride(name = "internalPort", column = @Column(name = "vm_internal_port")),
            @AttributeOverride(name = "protocol", column = @Column(name = "vm_protocol")),
            @AttributeOverride(name = "vmName", column = @Column(name = "vm_name")),
            @AttributeOverride(name = "vmNicId", column = @Column(name = "vm_nic_id"))
    })
    private VmNatRuleEntity vmRule;

    /**
     * Owning side of the link to the descriptor, and the field that NatServiceEntity's mappedBy
     * refers to. The column is NOT NULL, so a rule must have its descriptor set before it is
     * flushed. It is loaded lazily, only when accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_vapp_network_descriptor"), nullable = false)
    private VAppNetworkDescriptorEntity vAppNetworkDescriptor;

    public NatRuleEntity() {
    }

    /**
     * The descriptor is passed in rather than looked up, so the caller supplies the parent that
     * owns the rule. Example: a NatRule with only portForwardingRule set yields an entity whose
     * other four embedded fields stay null.
     */
    public NatRuleEntity(VAppNetworkDescriptor.NatRule natRule, VAppNetworkDescriptorEntity vAppNetworkDescriptor) {
        this.natRuleId = natRule.id;
        this.description = natRule.description;
        this.type = natRule.type;
        this.isEnabled = natRule.isEnabled;
        if (natRule.gatewayNatRule != null) {
            this.gatewayRule = new GatewayNatRuleEntity(natRule.gatewayNatRule);
        }
        if (natRule.oneToOneBasicRule != null) {
            this.oneToOneBasicRule = new OneToOneBasicNatRuleEntity(natRule.oneToOneBasicRule);
        }
        if (natRule.oneToOneVmRule != null) {
            this.oneToOneVmRule = new OneToOneVmNatRuleEntity(natRule.oneToOneVmRule);
        }
        if (natRule.portForwardingRule != null) {
            this.portForwardingRule = new PortForwardingNatRuleEntity(natRule.portForwardingRule);
        }
        if (natRule.vmRule != null) {
            this.vmRule = new VmNatRuleEntity(natRule.vmRule);
        }
        // Setting the owning side here is what writes the foreign key. Adding the rule to the
        // parent's list alone would not fill the NOT NULL column.
        this.vAppNetworkDescriptor = vAppNetworkDescriptor;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getNatRuleId() {
        return natRuleId;
    }

    public void setNatRuleId(Integer natRuleId) {
        this.natRuleId = natRuleId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getEnabled() {
        return isEnabled;
    }

    public void setEnabled(Boolean enabled) {
        isEnabled = enabled;
    }

    public GatewayNatRuleEntity getGatewayRule() {
        return gatewayRule;
    }

    public void setGatewayRule(GatewayNatRuleEntity gatewayRule) {
        this.gatewayRule = gatewayRule;
    }

    public OneToOneBasicNatRuleEntity getOneToOneBasicRule() {
        return oneToOneBasicRule;
    }

    public void setOneToOneBasicRule(OneToOneBasicNatRuleEntity oneToOneBasicRule) {
        this.oneToOneBasicRule = oneToOneBasicRule;
    }

    public OneToOneVmNatRuleEntity getOneToOneVmRule() {
        return oneToOneVmRule;
    }

    public void setOneToOneVmRule(OneToOneVmNatRuleEntity oneToOneVmRule) {
        this.oneToOneVmRule = oneToOneVmRule;
    }

    public PortForwardingNatRuleEntity getPortForwardingRule() {
        return portForwardingRule;
    }

    public void setPortForwardingRule(PortForwardingNatRuleEntity portForwardingRule) {
        this.portForwardingRule = portForwardingRule;
    }

    public VmNatRuleEntity getVmRule() {
        return vmRule;
    }

    public void setVmRule(VmNatRuleEntity vmRule) {
        this.vmRule = vmRule;
    }

    /**
     * Each embedded part is converted only when present, so a sub-rule that was null on input
     * comes back as null and not as an empty object. The plain fields are passed through
     * unchanged.
     */
    public VAppNetworkDescriptor.NatRule toNatRule() {
        return new VAppNetworkDescriptor.NatRule(
                natRuleId,
                description,
                type,
                isEnabled,
                gatewayRule != null ? gatewayRule.toGatewayNatRule() : null,
                oneToOneBasicRule != null ? oneToOneBasicRule.toOneToOneBasicNatRule() : null,
                oneToOneVmRule != null ? oneToOneVmRule.toOneToOneVmNatRule() : null,
                portForwardingRule != null ? portForwardingRule.toPortForwardingNatRule() : null,
                vmRule != null ? vmRule.toVmNatRule() : null);
    }
}
