/*
 * Holds a descriptor's firewall settings as values embedded in the owning entity, along with the
 * list of FirewallRuleEntity rows tied to that owner. The constructor and update build rule
 * entities from the API service, and toFirewallService converts back. update either replaces the
 * settings and rules or, when given null, clears them.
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
public class FirewallServiceEntity {

    private String firewallDefaultAction;
    private Boolean firewallLogDefaultAction;
    private Boolean firewallIsEnabled;
    @OneToMany(mappedBy = "vAppNetworkDescriptor", cascade = CascadeType.ALL, fetch = FetchType.LAZY,
                orphanRemoval = true)
    @OrderBy
    private List<FirewallRuleEntity> firewallRules;

    public FirewallServiceEntity() {
    }

    public FirewallServiceEntity(VAppNetworkDescriptor.FirewallService firewallService,
                                 VAppNetworkDescriptorEntity vAppNetworkDescriptor) {
        this.firewallDefaultAction = firewallService.defaultAction;
        this.firewallLogDefaultAction = firewallService.logDefaultAction;
        this.firewallIsEnabled = firewallService.isEnabled;
        // Expects firewallService.firewallRules to be non-null; every rule gets the same owning
        // descriptor.
        this.firewallRules = firewallService.firewallRules.stream()
                .map(x -> new FirewallRuleEntity(x, vAppNetworkDescriptor))
                .collect(Collectors.toList());
    }

    public String getDefaultAction() {
        return firewallDefaultAction;
    }

    public void setDefaultAction(String defaultAction) {
        this.firewallDefaultAction = defaultAction;
    }

    public Boolean getLogDefaultAction() {
        return firewallLogDefaultAction;
    }

    public void setLogDefaultAction(Boolean logDefaultAction) {
        this.firewallLogDefaultAction = logDefaultAction;
    }

    public Boolean getIsFirewallEnabled() {
        return firewallIsEnabled;
    }

    public void setIsFirewallEnabled(Boolean isFirewallEnabled) {
        this.firewallIsEnabled = isFirewallEnabled;
    }

    public List<FirewallRuleEntity> getFirewallRules() {
        return firewallRules;
    }

    /**
     * Appends to the current list instead of replacing it, so existing rules stay unless cleared
     * first.
     */
    public void setFirewallRules(
            List<FirewallRuleEntity> firewallRules) {
        this.firewallRules.addAll(firewallRules);
    }

    public VAppNetworkDescriptor.FirewallService toFirewallService() {
        // An all-null service with no rules reads back as null, matching what update(null, ...)
        // stores. After that call the three settings are null and the list is empty, so this
        // method returns null.
        if (firewallDefaultAction == null && firewallLogDefaultAction == null
                && firewallIsEnabled == null && firewallRules.isEmpty()){
            return null;
        }
        return new VAppNetworkDescriptor.FirewallService(
            firewallDefaultAction,
            firewallLogDefaultAction,
            firewallIsEnabled,
            firewallRules.stream()
                .map(FirewallRuleEntity::toFirewallRule)
                .collect(Collectors.toList()));
    }

    public void update(VAppNetworkDescriptor.FirewallService firewallService,
                       VAppNetworkDescriptorEntity vAppNetworkDescriptorEntity) {
        if (firewallService != null) {
            this.firewallDefaultAction = firewallService.defaultAction;
            this.firewallLogDefaultAction = firewallService.logDefaultAction;
            this.firewallIsEnabled = firewallService.isEnabled;
            // The existing list is cleared and refilled in place rather than swapped for a new
            // one. This lets the provider see which rules were removed and delete them as orphans.
            this.firewallRules.clear();
            this.firewallRules.addAll(
                    firewallService.firewallRules.stream()
                            .map(x -> new FirewallRuleEntity(x, vAppNetworkDescriptorEntity))
                            .collect(Collectors.toList()));
        } else {
            this.firewallDefaultAction = null;
            this.firewallLogDefaultAction = null;
            this.firewallIsEnabled = null;
            this.firewallRules.clear();
        }
    }

}
