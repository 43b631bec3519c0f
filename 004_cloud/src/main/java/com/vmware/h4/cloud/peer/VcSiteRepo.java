/*
 * Sits over VcSiteRepository, turning site entities into VcenterSiteInfo views and keeping each
 * site's tunnels, one per replicator id, in step. Lookups come in two forms: one by id alone, and
 * one that filters by org unless the caller is admin. Both throw SiteNotFoundException when
 * nothing matches. Writes run in a transaction, so tunnel changes made on a loaded entity are
 * flushed at commit without an explicit save.
 */
package com.vmware.h4.cloud.peer;

import com.vmware.h4.cloud.api.exceptions.SiteNameAlreadyInUseException;
import com.vmware.h4.cloud.api.model.peer.VcenterSiteInfo;
import com.vmware.h4.exceptions.common.SiteNotFoundException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VcSiteRepo {
    @Autowired
    protected VcSiteRepository vcSiteRepository;

    /**
     * Looks a site up by id alone, with no org or admin check.
     */
    public VcenterSiteInfo site(String site) {
        return vcSiteRepository.findById(site).map(this::toSite).orElseThrow(() -> new SiteNotFoundException(site));
    }


    /**
     * An admin sees any site. Others see only a site whose org equals the given org exactly.
     */
    @Transactional(readOnly = true)
    public VcenterSiteInfo site(String site, boolean isAdmin, String org) {
        return vcSiteRepository.findBySiteAndOrg(site, isAdmin, org)
                .map(this::toSite)
                .orElseThrow(() -> new SiteNotFoundException(site));
    }

    @Transactional(readOnly = true)
    public boolean exists(String site) {
        return vcSiteRepository.existsById(site);
    }

    /**
     * With isAdmin true, every site id is returned. Otherwise only ids whose org matches owner,
     * ignoring case, are returned.
     */
    @Transactional(readOnly = true)
    public Set<String> allIds(String owner, boolean isAdmin) {
        return new HashSet<>(vcSiteRepository.findAllIds(owner, isAdmin));
    }

    @Transactional(readOnly = true)
    public List<VcenterSiteInfo> findAll() {
        return vcSiteRepository.findAll().stream().map(this::toSite).collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<VcenterSiteInfo> findAllByOrg(String org) {
        return vcSiteRepository.findAllByOrg(org).stream().map(this::toSite).collect(Collectors.toList());
    }

    /**
     * Tunnels are not exposed, and the view always carries an empty map.
     */
    private VcenterSiteInfo toSite(VcSiteEntity site) {
        return new VcenterSiteInfo(site.getSite(), site.getDescription(), site.getOrg(), Collections.emptyMap());
    }

    /**
     * A new id saves a site with one tunnel. An existing id must belong to the same org, or
     * SiteNameAlreadyInUseException is thrown. If it does, its description is replaced and the
     * tunnel for replicatorId is added or updated.
     */
    @Transactional
    public VcenterSiteInfo createOrUpdate(String site, String description, UUID replicatorId, String onpremTunnelCert, String org) {
        Optional<VcSiteEntity> entityOpt = vcSiteRepository.findById(site);
        VcSiteEntity entity;
        if (entityOpt.isPresent()) {
            entity = entityOpt.get();
            if (!entity.getOrg().equals(org))
                throw new SiteNameAlreadyInUseException(site);
            entity.setDescription(description);
            addTunnel(entity, replicatorId, onpremTunnelCert);
        } else {
            entity = vcSiteRepository.save(new VcSiteEntity(site, description, org, replicatorId, onpremTunnelCert));
        }
        return toSite(entity);
    }

    /**
     * Upserts by replicator id. A matching tunnel just gets the new certificate; otherwise a new
     * tunnel pointing back to the site is added and saved through the cascade.
     */
    private void addTunnel(VcSiteEntity site, UUID replicatorId, String tunnelCert) {
        Optional<VcSiteTunnelEntity> tunnel = site.getTunnels().stream().filter(tun -> replicatorId.equals(tun.getReplicatorId())).findAny();
        if (tunnel.isPresent()) {
            tunnel.get().setPeerTunnelCert(tunnelCert);
        } else {
            site.getTunnels().add(new VcSiteTunnelEntity(replicatorId, tunnelCert, site));
        }
    }

    /**
     * Removing the tunnel from the set lets orphan removal delete its row. An unknown replicator
     * id leaves the site unchanged.
     */
    @Transactional
    public void deleteTunnel(String site, UUID replicatorId, boolean isAdmin, String org) {
        VcSiteEntity entity = vcSiteRepository.findBySiteAndOrg(site, isAdmin, org).orElseThrow(() -> new SiteNotFoundException(site));

        Iterator<VcSiteTunnelEntity> it = entity.getTunnels().iterator();
        while (it.hasNext()) {
            VcSiteTunnelEntity tunnel = it.next();
            if (replicatorId.equals(tunnel.getReplicatorId())) {
                it.remove();
                break;
            }
        }
    }

    @Transactional
    public void delete(String site) {
        vcSiteRepository.deleteById(site);
    }

}
