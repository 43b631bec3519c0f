/*
 * Serves read-only vCloud configuration. Endpoint configuration and site association come from a
 * VcloudConfigurationProvider that configurationFactory picks for the optional site. Org
 * associations come from multiSiteAuthenticationService and need a site.
 */
package com.vmware.h4.cloud.controller;

import com.vmware.h4.cloud.api.model.vcloud.VcloudEndpointConfiguration;
import com.vmware.h4.cloud.api.model.vcloud.VcloudOrgAssociationInfo;
import com.vmware.h4.cloud.api.model.vcloud.VcloudSiteAssociationInfo;
import com.vmware.h4.cloud.peer.provider.C4ProviderFactory;
import com.vmware.h4.cloud.service.VcdMultiSiteAuthenticationService;
import com.vmware.h4.cloud.service.VcloudConfigurationProvider;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingVer47Plus;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class VcloudController extends ControllerBase {
	
	/**
	 * Resolves a provider on each request from the optional site parameter. A missing site is
	 * handed over as Optional.empty().
	 */
	@Autowired
	protected C4ProviderFactory<VcloudConfigurationProvider> configurationFactory;

	@Autowired
	protected VcdMultiSiteAuthenticationService multiSiteAuthenticationService;
	
	@H4RequestMapping(method=RequestMethod.GET, value="/config/vcloud-endpoints")
	public VcloudEndpointConfiguration getVcdEndpoints(@RequestParam Optional<String> site) {
		// Each call asks the factory for a provider, so the provider reflects the site given in
		// this request.
		VcloudConfigurationProvider provider = configurationFactory.provider(site);
		return provider.getEndpointConfig();
	}

	/**
	 * The site parameter is required here, so a request without it is rejected before the service
	 * is called.
	 */
	@H4RequestMapping(method=RequestMethod.GET, value="/config/vcloud-org-associations")
	public VcloudOrgAssociationInfo getAssociatedOrgs(@RequestParam String site) {
		return multiSiteAuthenticationService.getAssociatedOrgs(site);
	}
	
	/**
	 * Uses the same provider lookup as getVcdEndpoints but returns the site association instead of
	 * the endpoints.
	 */
	@H4RequestMapping(method=RequestMethod.GET, value="/config/vcloud-site-association")
	public VcloudSiteAssociationInfo getAssociationInfo(@RequestParam Optional<String> site) {
		VcloudConfigurationProvider provider = configurationFactory.provider(site);
		return provider.getSiteAssociationInfo();
	}
	
	/**
	 * Mapped with RequestMappingVer47Plus instead of H4RequestMapping. Returns a list of
	 * associations for the site, where getAssociatedOrgs returns a single one.
	 */
	@RequestMappingVer47Plus(method=RequestMethod.GET, value="/config/vcloud-all-org-associations")
	public List<VcloudOrgAssociationInfo> getAllAssociatedOrgs(@RequestParam String site) {
		return multiSiteAuthenticationService.getAllAssociatedOrgs(site);
	}
}
