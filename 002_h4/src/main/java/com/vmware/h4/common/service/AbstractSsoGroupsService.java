/*
 * Creates local SSO groups using an administrator's credentials. The public createSsoGroups
 * resolves SSO endpoints through the lookup service gateway held by runtimeConfig and acquires a
 * bearer SAML token from the STS. It then opens an SSO admin connection authenticated with that
 * token and passes the connection's principal management service to the subclass's abstract
 * createSsoGroups overload. The subclass calls createGroup once per group, and createGroup treats
 * an existing group as success.
 */
package com.vmware.h4.common.service;

import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.vim.binding.sso.admin.GroupDetails;
import com.vmware.vim.binding.sso.admin.PrincipalManagementService;
import com.vmware.vim.binding.sso.fault.InvalidPrincipalFault;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vlsi.client.SsoInfo;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.sso.SsoAdminConnection;
import com.vmware.vlsi.client.sso.SsoAdminServiceAuthenticator;
import com.vmware.vlsi.client.sso.StsService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSsoGroupsService {

   public static final String VR_ADMINISTRATORS = "VrAdministrators";
   public static final String VR_ADMINISTRATORS_DESCR = "Replication administrators";
   public static final String VR_USERS = "VrUsers";
   public static final String VR_USERS_DESCR = "Members of this group can manage and monitor replications";
   public static final String VR_MONITORING_USERS = "VrMonitoringUsers";
   public static final String VR_MONITORING_USERS_DESCR = "Members of this group can monitor replications";
   public static final String VR_MONITORING_ADMINISTRATORS = "VrMonitoringAdministrators";
   public static final String VR_MONITORING_ADMINISTRATORS_DESCR = "Members of this group can monitor the system health and replications";

   private static final Logger log = LoggerFactory.getLogger(AbstractSsoGroupsService.class);

   protected final RuntimeConfigBase runtimeConfig;

   public AbstractSsoGroupsService(RuntimeConfigBase runtimeConfig) {
      super();
      this.runtimeConfig = runtimeConfig;
   }

   /**
    * Every exception from token acquisition, connection setup or group creation is logged and
    * swallowed, so a caller cannot tell whether any group was actually created.
    */
   public void createSsoGroups(String adminUser, String adminPass) {
      try {
         final SsoInfo ssoInfo = runtimeConfig.lsGateway().getSsoInfo();
         final StsService stsService = new StsService(ssoInfo.getStsEndpoint(), ssoInfo.getStsCerts());
         final SamlToken adminSsoToken = stsService.acquireBearer(adminUser, adminPass);
         VlsiSettings ssoSettings = ssoInfo
               .getSsoSettings()
               .setAuthenticator(new SsoAdminServiceAuthenticator(null, adminSsoToken));
         // The connection is closed as soon as the subclass returns, so the management service it
         // received must not be kept or used afterwards.
         try (SsoAdminConnection ssoAdmin = ssoInfo.getSsoFactory().acquire(ssoSettings)) {
            createSsoGroups(ssoAdmin.getPrincipalManagementService());
         }
      } catch (Exception e) {
         log.error("Ignoring error during SSO group setup.", e);
      }
   }

   protected void createGroup(PrincipalManagementService mgmtService, String name, String description) {
      try {
         // An InvalidPrincipalFault is taken to mean the group already exists, which makes
         // repeated runs harmless. Any other exception propagates to the caller.
         mgmtService.createLocalGroup(name, new GroupDetails(description));
      } catch (InvalidPrincipalFault e) {
         log.debug("The '" + name + "' SSO group already exists.");
      }
   }

   /**
    * Hook that subclasses implement to create their groups, normally by calling createGroup for
    * each name and description pair; it runs only while the admin connection is open.
    */
   protected abstract void createSsoGroups(PrincipalManagementService mgmtService);
}
