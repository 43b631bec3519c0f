/*
 * JPA entity recording one org name against one peer in the peer_denied_org table, with a sequence
 * id and an optimistic-lock version. Each row ties a single org to a single peer, so a peer with
 * several orgs has several rows.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.peer.PeerEntity;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Version;

@Entity
@Table(name = "peer_denied_org")
@Access(AccessType.FIELD)
public class PeerDeniedOrgEntity {

    /**
     * JPA increments this on each update and rejects a write carrying a stale version with an
     * optimistic lock exception, so concurrent edits of one row cannot overwrite each other
     * unnoticed.
     */
    @Version
    private Long version;

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator="peer_denied_org_seq_gen")
    @SequenceGenerator(name="peer_denied_org_seq_gen", sequenceName="peer_denied_org_id_seq")
    private int id;

    /**
     * Required peer; a many-to-one is fetched eagerly by default, so the peer is loaded together
     * with the row.
     */
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_peer"), nullable = false)
    private PeerEntity peer;

    /**
     * Org names may be up to 256 characters, matching the org key length used elsewhere in this
     * package.
     */
    @Column(length = 256)
    private String org;

    public PeerDeniedOrgEntity() {
    }

    public PeerDeniedOrgEntity(String org, PeerEntity peer) {
        this.org = org;
        this.peer = peer;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public PeerEntity getPeer() {
        return peer;
    }

    public void setPeer(PeerEntity peer) {
        this.peer = peer;
    }

    @Override
    public String toString() {
        // Prints only the peer's site rather than the whole peer entity.
        return "OrgPeerEntity{" +
                "version=" + version +
                ", peer=" + peer.getSite() +
                ", org='" + org + '\'' +
                '}';
    }
}
