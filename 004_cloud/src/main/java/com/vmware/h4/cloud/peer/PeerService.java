/*
 * Peer operations for callers. It sets up and refreshes the local peer from RuntimeConfig, applies
 * the caller's org and admin rights from C4SecurityHolder to lookups, and turns named database
 * constraint violations into domain exceptions. At startup the @PostConstruct hook copies the
 * stored local site into RuntimeConfig, then rewrites its URL, public URL and thumbprint from the
 * current configuration. Capability queries are answered locally or forwarded to the peer through
 * a client acquired from PeerConnector.
 */
package com.vmware.h4.cloud.peer;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.cloud.api.exceptions.SiteAlreadyExistsException;
import com.vmware.h4.cloud.api.exceptions.SiteThumbprintInUseException;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.service.RtVmService;
import com.vmware.h4.common.peer.NewSiteRequest;
import com.vmware.h4.common.peer.PeerSiteInfo;
import com.vmware.h4.common.peer.SiteCapabilityInfo;
import com.vmware.h4.exceptions.common.SiteHasActiveReplicationsException;
import com.vmware.h4.exceptions.common.SiteNotFoundException;
import com.vmware.http.UriHelper;
import com.vmware.util.HashUtil;

import java.util.Optional;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.PathVariable;

@Service
public class PeerService {

   private static final Logger log = LoggerFactory.getLogger(PeerService.class);

   @Autowired
   protected PeerRepo repo;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   @Autowired
   protected HashUtil hashUtil;

   @Autowired
   protected C4SecurityHolder securityHolder;

   @Autowired
   protected RtVmService rtVmService;

   @Autowired
   protected PeerConnector peerConnector;

   @PostConstruct
   public void updateLocalPeer() {
      Optional<PeerSiteInfo> peer = this.findLocalPeer();
      // Without a local peer, RuntimeConfig gets no local site until setupLocalPeer runs.
      if (!peer.isPresent()) {
         log.warn("Local peer is not set up!");
         return;
      }

      this.runtimeConfig.localSite(peer.get().site);
      this.updateLocalPeer(peer.get().description);
   }

   /**
    * The public URL is built only when both the public address and port are set. Otherwise null is
    * stored, which clears any earlier public URL.
    */
   public void updateLocalPeer(String description) {
      String thumbprint = this.runtimeConfig.getLocalSha256Thumbprint();
      String url = this.runtimeConfig.getLocalApiUrl();
      String publicUrl = null;
      if (StringUtils.isNotBlank(runtimeConfig.getApiPublicAddress()) &&
            runtimeConfig.getApiPublicPort() != null) {
         publicUrl = UriHelper.mkUrl(runtimeConfig.getApiPublicAddress(), runtimeConfig.getApiPublicPort()).toString();
      }
      log.info("Updating local peer");
      this.repo.updateLocalPeer(description, url, publicUrl, thumbprint);
      this.runtimeConfig.localSiteDescription(description);
   }

   /**
    * Any failure, including a duplicate site, is logged and rethrown wrapped in RuntimeException.
    * RuntimeConfig is updated only after repo.add returns.
    */
   public void setupLocalPeer(String site, String description) {

      try {
         repo.add(site, description, runtimeConfig.getLocalApiUrl(), runtimeConfig.getLocalSha256Thumbprint(), true, "4.7");
         this.runtimeConfig.localSite(site);
         this.runtimeConfig.localSiteDescription(description);
      } catch (Exception e) {
         log.error("Error occurred while persisting local peer", e);
         throw new RuntimeException(e);
      }
   }

   public Optional<PeerSiteInfo> findLocalPeer() {
      return this.repo.findLocalPeer();
   }

   public PeerSiteInfo findBySite(String site) {
      return repo.findBySite(site, securityHolder.getUserOrg(), securityHolder.isAnyAdmin())
                 .orElseThrow(() -> new SiteNotFoundException(site));
   }

   /**
    * The thumbprint is parsed here as well as inside repo.add. An IllegalArgumentException becomes
    * BadUserInput on the thumbprint. The constraint names peer_pkey and uk_peer_thumbprint map to
    * the site and thumbprint exceptions, and any other integrity error is wrapped in
    * RuntimeException.
    */
   public PeerSiteInfo add(String site, String description, String apiUrl,
                           String apiThumbprint, boolean isLocal, String apiVersion) {
      try {
         return repo.add(site, description, apiUrl, hashUtil.parseSha(apiThumbprint),
                         isLocal, apiVersion);
      } catch (IllegalArgumentException e) {
         throw new BadUserInput("apiThumbprint", apiThumbprint);
      } catch (DataIntegrityViolationException e) {
         final Throwable cause = e.getCause();
         if (cause instanceof ConstraintViolationException) {
            final ConstraintViolationException cve = (ConstraintViolationException)cause;
            if ("peer_pkey".equals(cve.getConstraintName())) {
               throw new SiteAlreadyExistsException(site);
            }
            if ("uk_peer_thumbprint".equals(cve.getConstraintName())) {
               throw new SiteThumbprintInUseException(apiThumbprint);
            }
         }
         log.debug("Unhandled unique key constraint violation", e);
         throw new RuntimeException(e);
      }
   }

   /**
    * Sites added by request are never local and start with no API version.
    */
   public PeerSiteInfo add(NewSiteRequest peer) {
      return add(peer.site, peer.description, peer.apiUrl, peer.apiThumbprint, false, null);
   }

   /**
    * A violation of fk_sourcesite means replications still reference the site. Any other integrity
    * error is rethrown as is.
    */
   public PeerSiteInfo delete(String siteId) {
      try {
         return repo.delete(siteId).orElseThrow(() -> new SiteNotFoundException(siteId));
      } catch (DataIntegrityViolationException e) {
         if (e.getCause() instanceof ConstraintViolationException) {
            if ("fk_sourcesite".equals(((ConstraintViolationException) e.getCause()).getConstraintName())) {
               throw new SiteHasActiveReplicationsException(siteId);
            }
         }
         throw e;
      }
   }

   /**
    * The management URL and thumbprint are required. When the public URL is blank, the stored
    * public URL ends up equal to the management URL.
    */
   public PeerSiteInfo update(String site, String description, String mgmtPublicUrl, String apiPublicUrl, String apiThumbprint) {
      if (StringUtils.isBlank(mgmtPublicUrl)) {
         log.error("A non-empty api url needs to be provided!");
         throw new BadUserInput("apiUrl", mgmtPublicUrl);
      }
      if (StringUtils.isBlank(apiPublicUrl)) {
         // If not given, use mgmt public url as api public url
         log.warn("API public url not provided! Using the management url instead");
         apiPublicUrl = mgmtPublicUrl;
      }
      if (StringUtils.isBlank(apiThumbprint)) {
         log.error("A non-empty api thumbprint needs to be provided!");
         throw new BadUserInput("apiThumbprint", apiThumbprint);
      }

      String peerThumbprint = hashUtil.parseSha(apiThumbprint);

      final PeerSiteInfo updatedSiteInfo =
            repo.update(site, description, mgmtPublicUrl, apiPublicUrl, peerThumbprint)
                .orElseThrow(() -> new SiteNotFoundException(site));

      // Keeps the local description held in RuntimeConfig in step with the stored one.
      if (runtimeConfig.isLocalSite(site)) {
         runtimeConfig.localSiteDescription(description);
      }

      return updatedSiteInfo;
   }

   /**
    * The local site is answered from rtVmService without a network call. For other sites,
    * try-with-resources closes the client after the call.
    */
   public SiteCapabilityInfo getCapabilities(@PathVariable String site) {
      if (runtimeConfig.localSite().equals(site)) {
         return new SiteCapabilityInfo(rtVmService.rtVmsSupported());
      }

      try (PeerClient peer = peerConnector.acquire(site)) {
         return peer.getCapabilities(site);
      }
   }
}
