/*
 * Maps a vCenter site, stored in the AbstractSiteEntity hierarchy under the discriminator
 * "vcenter", with an owning org and the tunnels its replicators use.
 */
package com.vmware.h4.cloud.peer;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

@Entity
@DiscriminatorValue(VcSiteEntity.VCENTER)
public class VcSiteEntity extends AbstractSiteEntity {
    public static final String VCENTER = "vcenter";
    private String org;

    /**
     * Cascade ALL with orphan removal means adding to or removing from this set saves or deletes
     * the tunnel row. The bare OrderBy sorts by replicator id.
     */
    @OneToMany(mappedBy = "site", orphanRemoval = true, cascade = {CascadeType.ALL})
    @OrderBy
    private Set<VcSiteTunnelEntity> tunnels = new LinkedHashSet<>();

    public VcSiteEntity() {
        super();
    }

    public VcSiteEntity(String site, String description, String org, UUID replicatorId, String peerTunnelCert) {
        super(site, description);
        this.org = org;
        tunnels.add(new VcSiteTunnelEntity(replicatorId, peerTunnelCert, this));
    }


    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public Set<VcSiteTunnelEntity> getTunnels() {
        return tunnels;
    }

}
