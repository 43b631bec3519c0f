/*
 * Supplies the four replication SSO groups that the shared groups service creates through a
 * principal management service, each with a fixed name and description. The base class decides
 * when createSsoGroups runs and how createGroup behaves.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.service.AbstractSsoGroupsService;
import com.vmware.vim.binding.sso.admin.PrincipalManagementService;

import org.springframework.stereotype.Service;

@Service
public class SsoGroupsService extends AbstractSsoGroupsService {
   public static final String VR_ADMINISTRATORS = "VrAdministrators";
   public static final String VR_ADMINISTRATORS_DESCR = "Replication administrators";
   public static final String VR_USERS = "VrUsers";
   public static final String VR_USERS_DESCR = "Members of this group can manage and monitor replications";
   public static final String VR_MONITORING_USERS = "VrMonitoringUsers";
   public static final String VR_MONITORING_USERS_DESCR = "Members of this group can monitor replications";
   public static final String VR_MONITORING_ADMINISTRATORS = "VrMonitoringAdministrators";
   public static final String VR_MONITORING_ADMINISTRATORS_DESCR = "Members of this group can monitor the system health and replications";

   /**
    * Hands the runtime configuration to the base class; this class does not use it directly.
    */
   public SsoGroupsService(RuntimeConfigBase runtimeConfig) {
      super(runtimeConfig);
   }

   @Override
   protected void createSsoGroups(PrincipalManagementService mgmtService) {
      // Creates the groups in a fixed order: users first, then administrators, then the two
      // monitoring groups. Each call pairs one name constant with its matching description
      // constant.
      createGroup(mgmtService, VR_USERS, VR_USERS_DESCR);
      createGroup(mgmtService, VR_ADMINISTRATORS, VR_ADMINISTRATORS_DESCR);
      createGroup(mgmtService, VR_MONITORING_USERS, VR_MONITORING_USERS_DESCR);
      createGroup(mgmtService, VR_MONITORING_ADMINISTRATORS, VR_MONITORING_ADMINISTRATORS_DESCR);
   }
}
