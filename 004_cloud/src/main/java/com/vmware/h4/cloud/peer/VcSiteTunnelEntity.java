/*
 * Stores one tunnel certificate per replicator, linked to the vCenter site it belongs to.
 * VcSiteEntity saves and deletes these rows through its tunnel set.
 */
package com.vmware.h4.cloud.peer;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "vcsite_tunnel")
public class VcSiteTunnelEntity {
    /**
     * The replicator id is the primary key, kept as a character UUID, so a replicator can hold
     * only one tunnel row in the table.
     */
    @Id
    @Type(type = "uuid-char")
    private UUID replicatorId;

    /**
     * The column is sized for certificate text of up to 16 * 1024 = 16384 characters.
     */
    @Column(length = 16 * 1024)
    private String peerTunnelCert;

    /**
     * Owning side of the site relation. The join column is not nullable, so every tunnel needs a
     * site.
     */
    @ManyToOne
    @JoinColumn(nullable = false, name = "site", foreignKey = @ForeignKey(name = "fk_vc_site_tunnel_site"))
    private VcSiteEntity site;

    public VcSiteTunnelEntity() {
    }

    public VcSiteTunnelEntity(UUID replicatorId, String peerTunnelCert, VcSiteEntity site) {
        this.replicatorId = replicatorId;
        this.peerTunnelCert = peerTunnelCert;
        this.site = site;
    }

    public UUID getReplicatorId() {
        return replicatorId;
    }

    public void setReplicatorId(UUID replicatorId) {
        this.replicatorId = replicatorId;
    }

    public String getPeerTunnelCert() {
        return peerTunnelCert;
    }

    public void setPeerTunnelCert(String peerTunnelCert) {
        this.peerTunnelCert = peerTunnelCert;
    }

    public VcSiteEntity getSite() {
        return site;
    }

    public void setSite(VcSiteEntity site) {
        this.site = site;
    }

    /**
     * Prints only the site id, not the whole parent site.
     */
    @Override
    public String toString() {
        return "VcSiteTunnelEntity{" +
                "replicatorId=" + replicatorId +
                ", peerTunnelCert='" + peerTunnelCert + '\'' +
                ", site=" + site.getSite() +
                '}';
    }
}
