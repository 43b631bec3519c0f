/*
 * Maps one row of the peer table. Each row holds a paired site's name, API URLs, certificate
 * thumbprint, tunnel certificate and remote id, plus flags for whether it is the local site and
 * whether it is a provider deployment. The table-level unique constraints make the database reject
 * a second row with the same thumbprint, site name or tunnel certificate. toManagerPeerInfo
 * converts a row into the transfer object that PeerRepo returns, leaving remoteId out.
 */
package com.vmware.h4.manager.peer;

import com.vmware.h4.common.peer.manager.ManagerPeerInfo;

import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "peer", uniqueConstraints = {
        @UniqueConstraint(name = PeerEntity.UK_PEER_THUMBPRINT, columnNames = "certThumbprint"),
        @UniqueConstraint(name = PeerEntity.UK_PEER_SITENAME, columnNames = "site"),
        @UniqueConstraint(name = PeerEntity.UK_PEER_TUNNEL_CERT, columnNames = "peerTunnelCert")
        })
@Access(AccessType.FIELD)
public class PeerEntity {
    // These strings name the unique constraints declared in the @Table annotation above, so they
    // match the names the database uses for those constraints.
    public static final String UK_PEER_THUMBPRINT = "uk_peer_thumbprint";
    public static final String UK_PEER_SITENAME = "uk_peer_sitename";
    public static final String UK_PEER_TUNNEL_CERT = "uk_peer_tunnel_cert";

    @Id
    @Type(type = "uuid-char")
    private UUID id;
    private String site;
    private String description;
    private String apiUrl;
    private String apiPublicUrl;
    private String certThumbprint;
    private boolean isLocal;
    private String apiVersion;
    private boolean isProviderDeployment;

    // The column length is raised to 16384 characters; a longer value does not fit the column.
    @Column(length = 16384)
    private String peerTunnelCert;

    // Stored as a character UUID like id. The constructor never sets it and it is not copied into
    // ManagerPeerInfo, so it is read only through getRemoteId.
    @Type(type = "uuid-char")
    private UUID remoteId;

    // No-argument constructor required by JPA. PeerRepo.addOrUpdatePeer also uses it to start a
    // new row.
    public PeerEntity() {
    }

    @Id
    @Type(type = "uuid-char")
    @Access(AccessType.PROPERTY)
    public UUID getId() {
        return id;
    }

    // Leaves apiVersion and remoteId null. PeerRepo sets them afterwards through updateApiVersion
    // and the bulk update query.
    public PeerEntity(UUID id, String site, String apiUrl, String apiPublicUrl,
                      String certThumbprint, String description, boolean isLocal, boolean isProviderDeployment,
                      String peerTunnelCert) {
        this.id = id;
        this.site = site;
        this.apiUrl = apiUrl;
        this.apiPublicUrl = apiPublicUrl;
        this.certThumbprint = certThumbprint;
        this.description = description;
        this.isLocal = isLocal;
        this.isProviderDeployment = isProviderDeployment;
        this.peerTunnelCert = peerTunnelCert;
    }

    public ManagerPeerInfo toManagerPeerInfo() {
        // Passes null as the eighth argument and omits remoteId. Most PeerRepo methods chain
        // withPeerState on this result; findPeer is the exception.
        return new ManagerPeerInfo(this.id, this.site, this.description
                , this.apiUrl, this.apiPublicUrl, this.certThumbprint, this.isLocal, null,
                this.apiVersion, this.isProviderDeployment, this.peerTunnelCert);
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getApiPublicUrl() {
        return apiPublicUrl;
    }

    public void setApiPublicUrl(String apiPublicUrl) {
        this.apiPublicUrl = apiPublicUrl;
    }

    public String getCertThumbprint() {
        return certThumbprint;
    }

    public void setCertThumbprint(String certThumbprint) {
        this.certThumbprint = certThumbprint;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public boolean isProviderDeployment() {
        return isProviderDeployment;
    }

    public void setProviderDeployment(boolean providerDeployment) {
        isProviderDeployment = providerDeployment;
    }

    public String getPeerTunnelCert() {
        return peerTunnelCert;
    }

    public UUID getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(UUID remoteId) {
        this.remoteId = remoteId;
    }

    public void setPeerTunnelCert(String peerTunnelCert) {
        this.peerTunnelCert = peerTunnelCert;
    }
}
