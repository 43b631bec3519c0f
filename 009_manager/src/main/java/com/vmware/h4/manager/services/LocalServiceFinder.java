/*
 * Lists the endpoints of this manager's local site: the manager itself first, marked true, then
 * the replicator endpoints registered for the local site.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.manager.api.model.LocalService;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.repo.ReplicatorRepo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LocalServiceFinder {

	@Autowired
	protected ReplicatorRepo replicatorRepo;

	@Autowired
	protected RuntimeConfig runtimeConfig;

	public List<LocalService> localServices () {
		List<LocalService> routes = new ArrayList<>();

		// The management port is unboxed, so it must be set.
		routes.add(new LocalService(true, runtimeConfig.instanceUuid(), runtimeConfig.getMgmtAddress(), runtimeConfig.getMgmtPort().intValue()));

		// Without a configured local site only the manager entry is returned, and localSite() is
		// never read.
		if (!runtimeConfig.isLocalSiteConfigured())
			return routes;

		routes.addAll(replicatorRepo.findReplicatorEndpoints(runtimeConfig.localSite()));

		return routes;
	}
}
