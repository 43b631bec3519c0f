/*
 * Maps one manager peer to a row of the manager table, keyed by its instance id, and converts
 * between that row and the ManagerPeer API object. The peer constructor copies a peer's fields in,
 * and toManager builds a new peer out. The placement set is the non-owning side of the link from
 * PlacementEntity, so the placement rows hold the foreign key. Apart from the id, which is read
 * through its getter, Hibernate reads and writes the fields directly.
 */
package com.vmware.h4.replicator.model;

import com.vmware.h4.replicator.api.model.ManagerPeer;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;
import org.hibernate.annotations.Type;

@Entity
@Access(AccessType.FIELD)
@Table(name = "manager", uniqueConstraints = @UniqueConstraint(name = "uk_manager_instance_id", columnNames = { "instanceId" }))
public class ManagerEntity {

    private UUID instanceId;
    private String description;
    private String certThumbprint;
    private String owner;
    private String apiUrl;
    private String localUser;
    private String localPassword;
    private String apiVersion;
    // Boxed so the column may hold null, though both constructors store a primitive value into it.
    private Boolean isLocal;

    // Filled from placement rows whose manager column points here. Changing this set alone writes
    // nothing, because mappedBy makes PlacementEntity.manager the owning side. Extra-lazy loading
    // lets calls such as size() run a query instead of loading every element.
    @OneToMany(mappedBy = "manager", fetch = FetchType.LAZY)
    @LazyCollection(LazyCollectionOption.EXTRA)
    private Set<PlacementEntity> placement = new HashSet<>();

    // No-argument constructor that JPA uses to build the rows it loads.
    public ManagerEntity() {
    }

    // apiVersion is not a parameter, so it stays null until setApiVersion is called.
    public ManagerEntity(
        UUID instanceId,
        String description,
        String certThumbprint,
        String owner,
        String apiUrl,
        String localUser,
        String localPassword,
        boolean isLocal) {
        super();
        this.instanceId = instanceId;
        this.description = description;
        this.certThumbprint = certThumbprint;
        this.owner = owner;
        this.apiUrl = apiUrl;
        this.localUser = localUser;
        this.localPassword = localPassword;
        this.isLocal = isLocal;
    }

    public ManagerEntity(ManagerPeer newPeer) {
        this(newPeer.id,
            newPeer.description,
            newPeer.certThumbprint,
            newPeer.owner,
            newPeer.apiUrl,
            newPeer.localUser,
            newPeer.localPassword,
            newPeer.isLocal);
    }

    // Property access on this getter overrides the class-level field access for the key only, and
    // uuid-char stores the UUID in a text column.
    @Id
    @Access(AccessType.PROPERTY)
    @Type(type = "uuid-char")
    public UUID getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(UUID instanceId) {
        this.instanceId = instanceId;
    }

    public String getDescription() {
        return description;
    }

    public String getCertThumbprint() {
        return certThumbprint;
    }

    public void setCertThumbprint(String certThumbprint) {
        this.certThumbprint = certThumbprint;
    }

    public String getOwner() {
        return owner;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocalUser(String localUser) {
        this.localUser = localUser;
    }

    public void setLocalPassword(String localPassword) {
        this.localPassword = localPassword;
    }

    public String getLocalUser() {
        return localUser;
    }

    public String getLocalPassword() {
        return localPassword;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public Set<PlacementEntity> getPlacement() {
        return placement;
    }

    public void setPlacement(Set<PlacementEntity> placement) {
        this.placement = placement;
    }

    // Unlike the peer constructor, this also carries apiVersion, so the peer it returns holds
    // whatever version was last set on the entity.
    public ManagerPeer toManager() {
        return new ManagerPeer(
            instanceId,
            description,
            certThumbprint,
            owner,
            apiUrl,
            localUser,
            localPassword,
            apiVersion,
            isLocal);
    }
}
