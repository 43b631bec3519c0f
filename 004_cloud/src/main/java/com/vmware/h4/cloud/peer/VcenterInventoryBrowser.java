/*
 * Browses vCenters and their VMs at a peer site by forwarding each call to a ManagerClient
 * acquired for the site's owner. getOwner first loads the site, so an unknown site fails before
 * any connection is made. Try-with-resources closes each client once its single call returns.
 */
package com.vmware.h4.cloud.peer;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.model.peer.VcenterSiteInfo;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.cloud.util.OwnerUtils;
import com.vmware.h4.common.api.spaf.VcVmQuery;
import com.vmware.h4.manager.api.inventory.VcVmInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.inventory.VcenterSummary;
import com.vmware.h4.replicator.api.inventory.VmInfo;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VcenterInventoryBrowser {
    @Autowired
    protected ManagerConnector managerConnector;
    @Autowired
    protected VcSiteRepo vcSiteRepo;
    @Autowired
    protected RuntimeConfig runtimeConfig;
    @Autowired
    protected C4SecurityHolder securityHolder;

    public List<VcenterSummary> browseVcenters(String site) {
        try (ManagerClient mgr = managerConnector.acquire(getOwner(site))) {
            return mgr.browseVcenters(site);
        }
    }

    /**
     * An empty onPremAuth is passed on as null.
     */
    public QueryResult<VcVmInfo> vms(String site, String vcId, VcVmQuery query, Optional<String> onPremAuth) {
        try (ManagerClient mgr = managerConnector.acquire(getOwner(site))) {
            return mgr.browseVms(site, vcId, query, onPremAuth.orElse(null));
        }
    }

    public VmInfo getVm(String site, String vcId, String vmId) {
        try (ManagerClient mgr = managerConnector.acquire(getOwner(site))) {
            return mgr.getVm(site, vcId, vmId);
        }
    }

    /**
     * Admins act as the site's owner, built from the site info's owner and the local site. Others
     * act as themselves, but the lookup still runs and throws SiteNotFoundException for an unknown
     * site.
     */
    protected String getOwner(String site) {
        VcenterSiteInfo siteInfo = vcSiteRepo.site(site);
        if (securityHolder.isAdmin())
            return OwnerUtils.buildOwner(siteInfo.owner, runtimeConfig.localSite());

        return securityHolder.getPrincipal();
    }


}
