/*
 * Holds the NAT service settings of a vApp network descriptor as embeddable columns, plus the list
 * of its NatRuleEntity rows. The entity can be built from a VAppNetworkDescriptor.NatService,
 * converted back with toNatService, or refilled in place with update. The rule rows are owned by
 * NatRuleEntity.vAppNetworkDescriptor and are saved and deleted together with the parent.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

@Embeddable
public class NatServiceEntity {

    private Boolean natIsEnabled;

    private String natType;

    private String natPolicy;

    private String natExternalIp;

    @OneToMany(
            mappedBy = "vAppNetworkDescriptor",
            cascade = CascadeType.ALL,
            fetch = FetchType.LAZY,
            orphanRemoval = true)
    @OrderBy
    private List<NatRuleEntity> natRules;

    public NatServiceEntity() {
    }

    /**
     * natService.natRules must not be null, because it is streamed directly. Each rule is linked
     * to the given descriptor entity.
     */
    public NatServiceEntity(VAppNetworkDescriptor.NatService natService, VAppNetworkDescriptorEntity vAppNetworkDescriptor) {
        this.natIsEnabled = natService.isEnabled;
        this.natType = natService.type;
        this.natPolicy = natService.policy;
        this.natExternalIp = natService.externalIp;
        this.natRules = natService.natRules.stream()
                .map(x -> new NatRuleEntity(x, vAppNetworkDescriptor))
                .collect(Collectors.toList());
    }

    public Boolean getEnabled() {
        return natIsEnabled;
    }

    public void setEnabled(Boolean enabled) {
        natIsEnabled = enabled;
    }

    public String getType() {
        return natType;
    }

    public void setType(String type) {
        this.natType = type;
    }

    public String getPolicy() {
        return natPolicy;
    }

    public void setPolicy(String policy) {
        this.natPolicy = policy;
    }

    public String getExternalIp() {
        return natExternalIp;
    }

    public void setExternalIp(String externalIp) {
        this.natExternalIp = externalIp;
    }

    public List<NatRuleEntity> getNatRules() {
        return natRules;
    }

    public void setNatRules(List<NatRuleEntity> natRules) {
        this.natRules = natRules;
    }

    public VAppNetworkDescriptor.NatService toNatService() {
        // Needs natRules to be non-null, because isEmpty is called on it. When every field is null
        // and there are no rules, the service counts as absent and null is returned instead of an
        // empty NatService.
        if (natIsEnabled == null && natType == null && natPolicy == null && natExternalIp == null && natRules.isEmpty()) {
            return null;
        }

        return new VAppNetworkDescriptor.NatService(
                natIsEnabled,
                natType,
                natPolicy,
                natExternalIp,
                natRules.stream().map(NatRuleEntity::toNatRule).collect(Collectors.toList()));
    }

    /**
     * The existing list is cleared and refilled instead of being replaced, so the same collection
     * instance stays in use. With orphan removal, the cleared rules are deleted and the new ones
     * inserted. natService.natRules must not be null when natService is given.
     */
    public void update(VAppNetworkDescriptor.NatService natService,
                       VAppNetworkDescriptorEntity vAppNetworkDescriptorEntity) {
        natRules.clear();

        if (natService != null) {
            natIsEnabled = natService.isEnabled;
            natType = natService.type;
            natPolicy = natService.policy;
            natExternalIp = natService.externalIp;
            natRules.addAll(natService.natRules.stream()
                    .map(r -> new NatRuleEntity(r, vAppNetworkDescriptorEntity))
                    .collect(Collectors.toList()));
        } else {
            // A null service nulls all four scalar fields and leaves the list empty, which makes a
            // later toNatService return null.
            natIsEnabled = null;
            natType = null;
            natPolicy = null;
            natExternalIp = null;
        }
    }
}
