package com.vmware.h4.replicator.services;

import com.vmware.spring.config.AppConfig;
import com.vmware.vlsi.client.sso.ServiceEndpoint;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AllowedVcentersService {
   private final static Logger log = LoggerFactory.getLogger(AllowedVcentersService.class);

   public static final String ALLOWED_VCENTERS_PROPERTY = "allowed.vcenters";

   /**
    * Volatile because allowedVcenterUuids replaces the whole set, and readers in isAllowed then
    * see the new set without locking.
    */
   protected volatile Set<String> allowedVcenters;

   /**
    * Set when the config file could not be read at construction, so that isAllowed denies every
    * endpoint until an allow-list is set through allowedVcenterUuids.
    */
   private volatile boolean configLoadFailed;

   protected final AppConfig appConfig;

   public AllowedVcentersService(AppConfig appConfig) {
      this.appConfig = appConfig;
      try {
         appConfig.load();
         String propVal = (String)appConfig.getProperty(ALLOWED_VCENTERS_PROPERTY);
         if (StringUtils.isBlank(propVal)) {
            propVal = "";
         }
         // Entries are trimmed, blanks dropped and lowercased, so " ABC , ,def" becomes {"abc",
         // "def"}. The lookup in isAllowed lowercases too, so matching ignores case.
         allowedVcenters =
               Arrays.stream(propVal.split(","))
                     .map(String::trim)
                     .filter(item -> item.length() > 0)
                     .map(String::toLowerCase)
                     .collect(Collectors.toUnmodifiableSet());
      } catch (Exception e) {
         log.error("Could not load the allowed.vcenters setting from the config file", e);
         // No servers are allowed to connect until an allow-list is set.
         allowedVcenters = Collections.emptySet();
         configLoadFailed = true;
      }
   }

   public boolean isAllowed(ServiceEndpoint vcInstanceUUID) {
      if (configLoadFailed) {
         return false;
      }
      // An empty set means no restriction, so every endpoint is allowed.
      if (allowedVcenters.isEmpty()) {
         return true;
      }

      return this.allowedVcenters.contains(vcInstanceUUID.getInstanceId().toLowerCase());
   }

   /**
    * Set the bag of the allowed VCs.
    * @param allowedVcenters list of VCs which we would allow to connect to us.
    */
   public void allowedVcenterUuids(Set<String> allowedVcenters) {
      // Sanitize the input
      this.allowedVcenters = allowedVcenters.stream()
                                            .map(String::trim)
                                            .filter(item -> item.length() > 0)
                                            .map(String::toLowerCase)
                                            .collect(Collectors.toUnmodifiableSet());
      configLoadFailed = false;
      log.debug("Allowed vCenter instance UUIDs: {}", this.allowedVcenters);
      appConfig.load();
      appConfig.setProperty(
            ALLOWED_VCENTERS_PROPERTY,
            String.join(",", this.allowedVcenters));
      appConfig.save();
   }

   public Set<String> allAllowedVcenters() {
      return Set.copyOf(allowedVcenters);
   }
}
