/*
 * One row per vApp network of a replication, unique per name within that replication. It is built
 * from, and updated by, the API's VAppNetworkDescriptor. Its IP scopes, firewall and NAT children
 * get a back-reference to this row, and DHCP is embedded. The chosen destination org VDC network
 * is kept alongside in destParentId and destParentName. toNetworkDescriptor rebuilds the API model
 * without those destination fields or the replication link.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "vappnetworkdescriptor",
    uniqueConstraints = @UniqueConstraint(name = "uk_vappnetworkdescriptor_key", columnNames = {"name", "replication_id"}))
public class VAppNetworkDescriptorEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "vappnetworkdescriptor_seq_gen")
  @SequenceGenerator(name = "vappnetworkdescriptor_seq_gen", sequenceName = "vappnetworkdescriptor_id_seq")
  private int id;

  private String name;
  private String parentId;
  private String parentName;

  private String fenceMode;

  // Owned by IpScopeEntity's "network" field, and loaded eagerly; orphanRemoval deletes scopes
  // dropped from this list.
  @OneToMany(mappedBy = "network", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
  @OrderBy()
  private List<IpScopeEntity> ipScopes;

  @Embedded
  private DhcpServiceEntity dhcpService;

  @Embedded
  private FirewallServiceEntity firewallService;

  @Embedded
  private NatServiceEntity natService;

  // Destination org VDC network chosen for this source network; both are null when none was
  // resolved.
  private String destParentId;
  private String destParentName;

  // Owning side of VAppDescriptorEntity.networks. The join column is not nullable, so it must be
  // set before the row is flushed.
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(foreignKey = @ForeignKey(name = "fk_replication"), nullable = false)
  private VAppReplicationEntity replication;

  private String routerExternalIp;

  public VAppNetworkDescriptorEntity() {
  }

  public VAppNetworkDescriptorEntity(VAppNetworkDescriptor vAppNetworkDescriptor,
                                     VAppNetworkSettings.OrgVdcNetwork destOrgVdcNetwork, VAppReplicationEntity replication) {
    this.name = vAppNetworkDescriptor.name;
    this.parentId = vAppNetworkDescriptor.parentId;
    this.parentName = vAppNetworkDescriptor.parentName;
    this.fenceMode = vAppNetworkDescriptor.fenceMode;
    // The descriptor's ipScopes list must be non-null, or the stream call throws.
    this.ipScopes = vAppNetworkDescriptor.ipScopes.stream()
            .map(ipScope -> new IpScopeEntity(ipScope, this))
            .collect(Collectors.toList());
    if (vAppNetworkDescriptor.dhcpService != null) {
      this.dhcpService = new DhcpServiceEntity(vAppNetworkDescriptor.dhcpService);
    }
    if (vAppNetworkDescriptor.firewallService != null) {
      this.firewallService = new FirewallServiceEntity(vAppNetworkDescriptor.firewallService, this);
    }
    if (vAppNetworkDescriptor.natService != null) {
      this.natService = new NatServiceEntity(vAppNetworkDescriptor.natService, this);
    }
    // A null value leaves the field at its default of null, so the check changes nothing in a new
    // object.
    if (vAppNetworkDescriptor.routerExternalIp != null) {
      this.routerExternalIp = vAppNetworkDescriptor.routerExternalIp;
    }

    this.destParentId = destOrgVdcNetwork != null ? destOrgVdcNetwork.id : null;
    this.destParentName = destOrgVdcNetwork != null ? destOrgVdcNetwork.name : null;
    this.replication = replication;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getParentId() {
    return parentId;
  }

  public void setParentId(String parentId) {
    this.parentId = parentId;
  }

  public String getParentName() {
    return parentName;
  }

  public void setParentName(String parentName) {
    this.parentName = parentName;
  }

  public String getFenceMode() {
    return fenceMode;
  }

  public void setFenceMode(String fenceMode) {
    this.fenceMode = fenceMode;
  }

  public List<IpScopeEntity> getIpScopes() {
    return ipScopes;
  }

  public void setIpScopes(List<IpScopeEntity> ipScopes) {
    this.ipScopes = ipScopes;
  }

  public DhcpServiceEntity getDhcpService() {
    return dhcpService;
  }

  public void setDhcpService(DhcpServiceEntity dhcpService) {
    this.dhcpService = dhcpService;
  }

  public FirewallServiceEntity getFirewallService() {
    return firewallService;
  }

  public void setFirewallService(FirewallServiceEntity firewallService) {
    this.firewallService = firewallService;
  }

  public NatServiceEntity getNatService() {
    return natService;
  }

  public void setNatService(NatServiceEntity natService) {
    this.natService = natService;
  }

  public String getRouterExternalIp() {
    return routerExternalIp;
  }

  public void setRouterExternalIp(String routerExternalIp) {
    this.routerExternalIp = routerExternalIp;
  }

  public String getDestParentId() {
    return destParentId;
  }

  public void setDestParentId(String destParentId) {
    this.destParentId = destParentId;
  }

  public String getDestParentName() {
    return destParentName;
  }

  public void setDestParentName(String destParentName) {
    this.destParentName = destParentName;
  }

  public VAppReplicationEntity getReplication() {
    return replication;
  }

  public void setReplication(VAppReplicationEntity replication) {
    this.replication = replication;
  }

  public VAppNetworkDescriptor toNetworkDescriptor() {
    return new VAppNetworkDescriptor(name, parentId, parentName, fenceMode,
        getIpScopes().stream().map(IpScopeEntity::toIpScope).collect(Collectors.toList()),
        dhcpService != null ? dhcpService.toDhcpService() : null,
        firewallService != null ? firewallService.toFirewallService() : null,
        natService != null ? natService.toNatService() : null,
        routerExternalIp);
  }

  // Overwrites this row from a fresh descriptor while keeping its identity. DHCP and router IP are
  // replaced outright. Existing firewall and NAT objects are updated in place, and new ones are
  // created only when none exist yet.
  public void update(VAppNetworkDescriptor vAppNetworkDescriptor,
                     VAppNetworkSettings.OrgVdcNetwork destOrgVdcNetwork, VAppReplicationEntity replication) {
    this.name = vAppNetworkDescriptor.name;
    this.parentId = vAppNetworkDescriptor.parentId;
    this.parentName = vAppNetworkDescriptor.parentName;
    this.fenceMode = vAppNetworkDescriptor.fenceMode;
    // Clears and refills the same managed list, so orphanRemoval deletes the old scopes and
    // inserts the rebuilt ones.
    this.ipScopes.clear();
    this.ipScopes.addAll((Collection<IpScopeEntity>) vAppNetworkDescriptor.ipScopes.stream()
            .map(ipScope -> new IpScopeEntity(ipScope, this))
            .collect(Collectors.toList()));

    // The embedded DHCP value is rebuilt or cleared each time, with no in-place update.
    if (vAppNetworkDescriptor.dhcpService != null) {
      this.dhcpService = new DhcpServiceEntity(vAppNetworkDescriptor.dhcpService);
    } else {
      this.dhcpService = null;
    }

    // An existing firewall object is passed even a null incoming value, so what happens then rests
    // on its own update method. When neither an existing nor an incoming firewall is present, the
    // field stays null.
    if (this.firewallService != null) {
      this.firewallService.update(vAppNetworkDescriptor.firewallService, this);
    } else if (vAppNetworkDescriptor.firewallService != null) {
      this.firewallService = new FirewallServiceEntity(vAppNetworkDescriptor.firewallService, this);
    }

    // Follows the same rule as firewall: update in place if present, else create only when
    // incoming NAT is non-null.
    if (this.natService != null) {
      this.natService.update(vAppNetworkDescriptor.natService, this);
    } else if (vAppNetworkDescriptor.natService != null) {
      this.natService = new NatServiceEntity(vAppNetworkDescriptor.natService, this);
    }

    if (vAppNetworkDescriptor.routerExternalIp != null) {
      this.routerExternalIp = vAppNetworkDescriptor.routerExternalIp;
    } else {
      this.routerExternalIp = null;
    }

    this.destParentId = destOrgVdcNetwork != null ? destOrgVdcNetwork.id : null;
    this.destParentName = destOrgVdcNetwork != null ? destOrgVdcNetwork.name : null;
    this.replication = replication;
  }
}
