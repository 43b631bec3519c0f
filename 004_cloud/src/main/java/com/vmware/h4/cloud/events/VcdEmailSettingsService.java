/*
 * Reads the effective VCD email settings for an org name through an admin VCD client. For "System"
 * it converts the system email settings into the org shape. For a tenant org it merges in system
 * values when the org uses the default server or default email settings. When alerts go to all
 * admins, the recipients are replaced by the enabled org admins' addresses. Results are kept in a
 * time-expiring cache keyed by org name: getEffectiveEmailSettings always fetches and refreshes
 * the cache, while getEffectiveEmailSettingsCached fetches only on a miss.
 */
package com.vmware.h4.cloud.events;

import com.vmware.h4.cloud.security.SessionUtil;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.vcloud.api.rest.schema_v1_5.OrgEmailSettingsType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminUserRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.SmtpServerSettingsType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.EmailSettingsType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.SmtpSettingsType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Reads the effective VCD email settings of organizations, with caching.
 */
@Service
public class VcdEmailSettingsService {
   private static final Logger log = LoggerFactory.getLogger(VcdEmailSettingsService.class);
   
   /**
    * Either character splits the system alert address string in toOrgEmailSettings.
    */
   protected static final String EMAIL_ADDRESS_SEPARATOR_CHARS = ",;";
   
   @Autowired protected VcloudConnector vcloudConnector;
   @Autowired protected VcdOrgIdService vcdOrgIdService;
   @Autowired protected SessionUtil sessionUtil;
   
   /**
    * Keyed by org name, "System" included; each entry expires the configured time after it was
    * last put.
    */
   protected Map<String, OrgEmailSettingsType> orgSettingsCache;
   
   /**
    * PassiveExpiringMap removes expired entries lazily when the map is accessed, with no
    * background thread.
    */
   public VcdEmailSettingsService(
         @Value("${events.vcd.emailsettings.cache.ttl.ms:600000}") // 10 min by default
         long timeToLiveMillis
         ) {
      orgSettingsCache = new PassiveExpiringMap<>(timeToLiveMillis);
   }
   
   /**
    * Always reads fresh values from VCD, then overwrites the cache entry so later cached lookups
    * see them. Only the cache update runs under the lock.
    */
   public OrgEmailSettingsType getEffectiveEmailSettings(String org) {
      OrgEmailSettingsType settings = getEffectiveEmailSettingsInt(org);
      
      log.debug("Email settings for org {}: {}", org, toString(settings));
      
      refreshCache(org, settings);
      
      return settings;
   }   
   
   /**
    * Returns the cached object when it is present and not expired. On a miss it fetches while
    * holding this object's lock, so concurrent cached lookups wait for the VCD calls to finish.
    */
   public synchronized OrgEmailSettingsType getEffectiveEmailSettingsCached(String org) {
      OrgEmailSettingsType settings = orgSettingsCache.get(org);
      if (settings == null) {
         settings = getEffectiveEmailSettingsInt(org);
         
         refreshCache(org, settings);
      }
      
      return settings;
   }
   
   protected synchronized void refreshCache(String org, OrgEmailSettingsType settings) {
      // A null result removes the entry instead of storing null, so the next cached lookup fetches
      // again.
      if (settings == null ) { 
         orgSettingsCache.remove(org); 
      }
      else {
         orgSettingsCache.put(org, settings);
      }
   }
   
   protected OrgEmailSettingsType getEffectiveEmailSettingsInt(String org) {
      OrgEmailSettingsType orgEmailSettings;

      if ("System".equals(org)) {
         orgEmailSettings = getProviderEmailSettingsInt();
      }
      else {
         orgEmailSettings = getOrgEmailSettingsInt(org);
      }
      
      // If enabled by configuration, replace the alert recipients with the org admins' emails.
      if (orgEmailSettings.isIsAlertEmailToAllAdmins()) {
         List<String> adminEmails = getAdminEmails(org);

         // The recipient list is cleared and refilled in place; with no admin emails it ends
         // empty, and the sender then skips sending.
         orgEmailSettings.getAlertEmailTo().clear();
         orgEmailSettings.getAlertEmailTo().addAll(adminEmails);
      }
      
      return orgEmailSettings;      
   }
   
   protected OrgEmailSettingsType getOrgEmailSettingsInt(String org) {
      OrgEmailSettingsType orgEmailSettings;
      
      // The admin client is closed by try-with-resources. The org name is first resolved to an id,
      // which is what the settings read takes.
      try (VcloudClient client = vcloudConnector.acquireAdmin()) {
         String orgId = vcdOrgIdService.getOrgId(org, client.getSession());

         orgEmailSettings = client.getOrgEmailSettings(orgId);
         
         // Either default flag triggers one system settings read, made with a second admin client
         // while this one is still open.
         if (orgEmailSettings.isIsDefaultSmtpServer() || orgEmailSettings.isIsDefaultOrgEmail()) {
            OrgEmailSettingsType systemEmailSettings = getProviderEmailSettingsInt();
            orgEmailSettings = resolveOrgEmailSettings(orgEmailSettings, systemEmailSettings);
         }
      }

      return orgEmailSettings;
   }

   /**
    * System settings come as a different VCD type and are converted to the org type, so callers
    * handle provider and tenant settings the same way.
    */
   protected OrgEmailSettingsType getProviderEmailSettingsInt() {
      OrgEmailSettingsType orgEmailSettings;
      
      try (VcloudClient client = vcloudConnector.acquireAdmin()) {
         EmailSettingsType systemEmailSettings = client.getSystemEmailSettings();
         orgEmailSettings = toOrgEmailSettings(systemEmailSettings);
      }

      return orgEmailSettings;
   }   
   
   protected List<String> getAdminEmails(String org) {      
      try (VcloudClient client = vcloudConnector.acquireAdmin()) {
         String orgId = vcdOrgIdService.getOrgId(org, client.getSession());

         // For example, three users where one is disabled and one is not an org admin leave one
         // user. Each remaining user costs one more getUser call to fetch the email address, and
         // an empty address drops the user.
         List<QueryResultAdminUserRecordType> orgUsers =
               client.query.query(
                     QueryType.ADMIN_USER,
                     QueryFormat.IDRECORDS,
                     "org==" + orgId);
         
         // A null isIsEnabled counts as disabled, because only Boolean.TRUE passes. Ids arrive as
         // URNs and are reduced with urn2id before both the admin check and the user fetch.
         List<String> adminEmails = orgUsers.stream()
               .filter(user -> Boolean.TRUE.equals(user.isIsEnabled()))
               .filter(user -> sessionUtil.isOrgAdmin(VcdApiUtil.urn2id(user.getId())))
               .map(user -> client.getUser(VcdApiUtil.urn2id(user.getId())).getEmailAddress())
               .filter(email -> !StringUtils.isEmpty(email))
               .collect(Collectors.toList());
         
         return adminEmails;
      }
   }
   
   
   /**
    * Used for the debug log. The password prints as ****** when set and as null otherwise, so its
    * value stays out of the log.
    */
   protected static String toString(OrgEmailSettingsType orgEmailSettings) {
      SmtpServerSettingsType smtpServerSettings = orgEmailSettings.getSmtpServerSettings();
      
      return "OrgEmailSettingsType ["
               + "isDefaultSmtpServer=" + orgEmailSettings.isIsDefaultSmtpServer()
               + ", isDefaultOrgEmail=" + orgEmailSettings.isIsDefaultOrgEmail()
               + ", fromEmailAddress=" + orgEmailSettings.getFromEmailAddress()
               + ", defaultSubjectPrefix=" + orgEmailSettings.getDefaultSubjectPrefix()
               + ", isAlertEmailToAllAdmins=" + orgEmailSettings.isIsAlertEmailToAllAdmins()
               + ", alertEmailTo=" + orgEmailSettings.getAlertEmailTo()
               + ", smtpServerSettings=["
                  + "isUseAuthentication=" + smtpServerSettings.isIsUseAuthentication()
                  + ", host=" + smtpServerSettings.getHost()
                  + ", port=" + smtpServerSettings.getPort()
                  + ", username=" + smtpServerSettings.getUsername()
                  + ", password=" + (smtpServerSettings.getPassword() == null ? null : "******")
                  + ", smtpSecureMode=" + smtpServerSettings.getSmtpSecureMode()
                  + ", sslTrustStore=" + smtpServerSettings.getSslTrustStore()
               + "]]"
               ;
   }
   
   /**
    * Override org (tenant) OrgEmailSettings, replacing "useDefaultSmtpServer" and "useDefaultOrgEmail" 
    * with values from system settings.
    * 
    * @param orgEmailSettings Tenant organization VCD settings, may contain values
    *    "useDefaultSmtpServer" and "useDefaultOrgEmail" set to true. 
    * @param systemOrgEmailSettings System organization OrgEmailSettingsType converted to the same 
    *    type from EmailSettingsType
    * @return All smtpServerSettings, and other selected email settings overriden from system
    *    settings. please note this method modifies passed object
    */
   protected static OrgEmailSettingsType resolveOrgEmailSettings(
         OrgEmailSettingsType orgEmailSettings, 
         OrgEmailSettingsType systemOrgEmailSettings) 
   {
      // The whole system SMTP settings object is taken by reference rather than copied field by
      // field, and isDefaultSmtpServer stays true.
      if (orgEmailSettings.isIsDefaultSmtpServer()) {
         orgEmailSettings.setSmtpServerSettings(systemOrgEmailSettings.getSmtpServerSettings());
      }
      
      // The system isAlertEmailToAllAdmins flag is copied as well, so getEffectiveEmailSettingsInt
      // may then replace these recipients with the tenant's own admins.
      if (orgEmailSettings.isIsDefaultOrgEmail()) {
         orgEmailSettings.setDefaultSubjectPrefix(systemOrgEmailSettings.getDefaultSubjectPrefix());
         orgEmailSettings.setFromEmailAddress(systemOrgEmailSettings.getFromEmailAddress());
         
         // Replace alert email addresses list, directly taking from system 
         orgEmailSettings.setIsAlertEmailToAllAdmins(systemOrgEmailSettings.isIsAlertEmailToAllAdmins());
         orgEmailSettings.getAlertEmailTo().clear();
         orgEmailSettings.getAlertEmailTo().addAll(systemOrgEmailSettings.getAlertEmailTo());
      }
      
      return orgEmailSettings;
   }
   
   /**
    * Simple conversion from system EmailSettingsType to stripped-down OrgEmailSettingsType.
    */
   protected static OrgEmailSettingsType toOrgEmailSettings(EmailSettingsType systemEmailSettings) {
      OrgEmailSettingsType orgEmailSettings = new OrgEmailSettingsType();
      
      SmtpSettingsType systemSmtpSpec = systemEmailSettings.getSmtpSettings();
      
      // Convert SMTP specification; the password is not copied, it is kept in the H4 config
      SmtpServerSettingsType orgSmtpSpec = new SmtpServerSettingsType();
      orgSmtpSpec.setHost(systemSmtpSpec.getSmtpServerName());
      orgSmtpSpec.setPort(systemSmtpSpec.getSmtpServerPort());
      orgSmtpSpec.setSmtpSecureMode(systemSmtpSpec.getSmtpSecureMode());
      orgSmtpSpec.setIsUseAuthentication(systemSmtpSpec.isUseAuthentication());
      orgSmtpSpec.setUsername(systemSmtpSpec.getUserName());
      orgSmtpSpec.setSslTrustStore(systemSmtpSpec.getSslTrustStore());
      
      // Both default flags are false because these are the system settings themselves, so there is
      // nothing left to resolve.
      orgEmailSettings.setIsDefaultSmtpServer(false);
      orgEmailSettings.setSmtpServerSettings(orgSmtpSpec);
      
      orgEmailSettings.setIsDefaultOrgEmail(false);
      orgEmailSettings.setDefaultSubjectPrefix(systemEmailSettings.getEmailSubjectPrefix());
      orgEmailSettings.setFromEmailAddress(systemEmailSettings.getSenderEmailAddress());
      
      orgEmailSettings.setIsAlertEmailToAllAdmins(systemEmailSettings.isAlertEmailToAllAdmins());
      // For an empty alert string the step is skipped, leaving the new object's recipient list
      // untouched.
      if ( !StringUtils.isEmpty(systemEmailSettings.getAlertEmailTo()) ) {
         // Splits on ',' or ';', trims each token and drops empty ones, e.g. "a@x,;b@y" and
         // "a@x, b@y" both become ["a@x", "b@y"].
         String[] addressList = StringUtils.splitPreserveAllTokens(
               systemEmailSettings.getAlertEmailTo(), EMAIL_ADDRESS_SEPARATOR_CHARS);
         
         orgEmailSettings.getAlertEmailTo().addAll(Arrays.stream(addressList)
               .map(String::trim)
               .filter(address -> !address.isEmpty())
               .collect(Collectors.toList()));
      }
      
      return orgEmailSettings;
   }
}
