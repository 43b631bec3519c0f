/*
 * Supplies the SSO groups for AbstractSsoGroupsService: a single group, VrOnpremUsers, with its
 * description, created through the given PrincipalManagementService. Unlike the other services
 * here, it has no @Profile, so it is not limited to the onprem profile.
 */
package com.vmware.h4.replicator.services.onprem;

import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.service.AbstractSsoGroupsService;
import com.vmware.vim.binding.sso.admin.PrincipalManagementService;

import org.springframework.stereotype.Service;

@Service
public class SsoGroupService extends AbstractSsoGroupsService {

    public static final String VR_ONPREM_USERS = "VrOnpremUsers";
    public static final String VR_ONPREM_USERS_DESCR = "Members of this group can monitor and optionally manage replications.";

    public SsoGroupService(RuntimeConfigBase runtimeConfig) {
        super(runtimeConfig);
    }

    @Override
    protected void createSsoGroups(PrincipalManagementService mgmtService) {
        createGroup(mgmtService, VR_ONPREM_USERS, VR_ONPREM_USERS_DESCR);
    }
}
