/*
 * Transactional service that maps stored peers to PeerSiteInfo views and serves as the
 * client-certificate lookup for authentication. Every read goes through toSite, which joins the
 * stored fields with the live communication state from PeerStateRepo and the version held in the
 * shared peerVersions map. Reads by non-admins drop peers that deny the caller's org. Updates
 * change managed entities inside the transaction instead of calling save, so JPA writes them at
 * commit. The local peer's URL and thumbprint are guarded against ordinary edits.
 */
package com.vmware.h4.cloud.peer;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.cloud.api.exceptions.SiteAlreadyExistsException;
import com.vmware.h4.cloud.model.PeerDeniedOrgEntity;
import com.vmware.h4.common.peer.PeerSiteInfo;
import com.vmware.h4.exceptions.common.SiteNotFoundException;
import com.vmware.http.UriHelper;
import com.vmware.spring.security.clientcert.ClientCertRepo;
import com.vmware.spring.security.clientcert.UserDetails;
import com.vmware.util.CertUtil;
import com.vmware.util.HashUtil;

import java.net.URI;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PeerRepo implements ClientCertRepo {

   private static final Logger log = LoggerFactory.getLogger(PeerRepo.class);

   @Autowired
   protected HashUtil hashUtil;

   @Autowired
   protected PeerRepository repo;

   @Autowired
   protected PeerStateRepo stateRepo;

   @Autowired
   protected ConcurrentHashMap<String, String> peerVersions;

   /**
    * A stored thumbprint may come from any algorithm listed in hashUtil.algos, so the encoded
    * certificate is hashed with each one in turn and the first match wins. A certificate that
    * cannot be encoded, or that matches nothing, yields empty.
    */
   @Transactional(readOnly = true)
   public Optional<PeerSiteInfo> findPeer(X509Certificate cert) {
      final byte[] certBytes;
      try {
         certBytes = cert.getEncoded();
      } catch (CertificateEncodingException e) {
         log.warn("Bad certificate passed to PeerRepo::find");
         return Optional.empty();
      }
      for (String algo : hashUtil.algos) {
         String certThumbprint = hashUtil.sha(certBytes, algo);
         Optional<PeerEntity> peerEntity = repo.findByCertThumbprint(certThumbprint);
         if (peerEntity.isPresent()) {
            return Optional.of(toSite(peerEntity.get()));
         }
      }
      log.warn("Unrecognized peer certificate:{}{}", System.lineSeparator(), CertUtil.toHumanFriendlyString(cert));
      return Optional.empty();
   }

   /**
    * A known peer becomes a PeerUserDetails whose principal is its site id, while null signals an
    * unknown certificate to the client-cert authentication caller.
    */
   @Transactional(readOnly = true)
   public UserDetails find(X509Certificate cert) {
      final Optional<PeerSiteInfo> peer = findPeer(cert);
      if (!peer.isPresent()) {
         return null;
      }
      return new PeerUserDetails(peer.get().site);
   }

   /**
    * Admins see every peer. Everyone else sees only peers whose denied-org list lacks the given
    * org, compared case-insensitively.
    */
   @Transactional(readOnly = true)
   public List<PeerSiteInfo> all(String org, boolean isAdmin) {
      if (isAdmin) {
         return repo.findAll().stream().map(peer -> toSite(peer)).collect(Collectors.toList());
      } else {
         return repo.findByOrg(org).stream().map(peer -> toSite(peer)).collect(Collectors.toList());
      }
   }

   /**
    * The last argument comes from peerVersions, keyed by site, and is null when the map has no
    * entry for the site.
    */
   protected PeerSiteInfo toSite(PeerEntity peer) {
      return new PeerSiteInfo(peer.getSite(), peer.getDescription(), peer.getApiUrl(), peer.getApiPublicUrl(),
            peer.getCertThumbprint(), peer.isLocal(), stateRepo.getState(peer.getSite()),
            peer.getApiVersion(), peerVersions.get(peer.getSite()));
   }

   @Transactional(readOnly = true)
   public Set<String> allSiteIds() {
      return repo.findSiteIds();
   }

   @Transactional(readOnly = true)
   public Optional<PeerSiteInfo> findBySite(String site, String org, boolean isAdmin) {
      if (isAdmin) {
         return repo.findById(site).map(peer -> toSite(peer));
      } else {
         return repo.findBySiteAndOrg(site, org).map(peer -> toSite(peer));
      }
   }

   /**
    * The thumbprint is normalised by parseSha before it is stored. The duplicate check ignores
    * case, so adding "SiteA" when "sitea" exists throws SiteAlreadyExistsException.
    */
   @Transactional
   public PeerSiteInfo add(String site, String description, String apiUrl, String certThumbprint, boolean isLocal, String apiVersion) {
      certThumbprint = hashUtil.parseSha(certThumbprint);
      if (StringUtils.isNotBlank(repo.findPeerByInsensitiveSite(site))) {
         throw new SiteAlreadyExistsException(site);
      }
      return toSite(repo.save(new PeerEntity(site, description, apiUrl, certThumbprint, isLocal, apiVersion)));
   }

   @Transactional
   public void updateApiVersion(String site, String apiVersion) {
      final Optional<PeerEntity> peer = repo.findById(site);
      // Stores the result of negotiateVersion, not the raw argument. Nothing happens for an
      // unknown site.
      peer.ifPresent(p -> p.setApiVersion(ApiVersion.negotiateVersion(apiVersion)));
   }

   @Transactional
   public Optional<PeerSiteInfo> delete(String siteId) {
      PeerEntity entity = repo.findById(siteId).orElse(null);
      if (entity == null) {
         return Optional.empty();
      }
      // The view is built from the entity after deletion, so the returned info still carries the
      // removed peer's fields.
      repo.delete(entity);
      return Optional.of(toSite(entity));
   }

   /**
    * A peer counts as online only when its last outgoing call recorded no error. Peers with no
    * outgoing record at all are therefore reported offline too.
    */
   @Transactional(readOnly = true)
   public List<PeerSiteInfo> findOfflinePeers() {
      final Set<String> onlinePeers = stateRepo.findOnlinePeers();
      return repo.findAll().stream()
            .filter(m -> !onlinePeers.contains(m.getSite()))
            .map(m -> toSite(m))
            .collect(Collectors.toList());
   }

   @Transactional(readOnly = true)
   public Optional<PeerSiteInfo> findLocalPeer() {
      return Optional.ofNullable(repo.findLocalPeer()).map(p -> toSite(p));
   }

   /**
    * For the local peer, apiUrl and thumbprint must equal the stored values or BadUserInput is
    * thrown, so only the description and public URL change. For any other peer all four fields are
    * overwritten. An unknown site returns empty.
    */
   @Transactional
   public Optional<PeerSiteInfo> update(String site, String description, String apiUrl, String apiPublicUrl, String apiThumbprint) {
      final Optional<PeerEntity> peer = repo.findById(site);
      if (peer.isPresent() && peer.get().isLocal()) {
         if (!peer.get().getApiUrl().equals(apiUrl)) {
            throw new BadUserInput("apiUrl", apiUrl);
         }
         if (!peer.get().getCertThumbprint().equals(apiThumbprint)) {
            throw new BadUserInput("apiThumbprint", apiThumbprint);
         }
      } else {
         peer.ifPresent(p -> {
            p.setApiUrl(apiUrl);
            p.setCertThumbprint(apiThumbprint);
         });
      }
      return peer
            .map(p -> {
               p.setDescription(description);
               p.setApiPublicUrl(apiPublicUrl);
               return p;
            })
            .map(p -> toSite(p));
   }

   @Transactional
   public Optional<PeerSiteInfo> updateApiPublicUrl(String site, String apiPublicUrl) {
      final Optional<PeerEntity> peer = repo.findById(site);
      // Do not allow overriding the local site.
      peer.ifPresent(p -> {
         if (p.isLocal()) {
            return;
         }
         p.setApiPublicUrl(apiPublicUrl);
      });
      return peer.map(p -> toSite(p));
   }

   @Transactional
   public Optional<PeerSiteInfo> updateApiMgmtUrl(String site, String publicMgmtUrl) {
      final Optional<PeerEntity> peer = repo.findById(site);
      // Do not allow overriding the local site.
      peer.ifPresent(p -> {
         if (p.isLocal()) {
            return;
         }
         p.setApiUrl(publicMgmtUrl);
      });
      return peer.map(p -> toSite(p));
   }

   /**
    * Overwrites every field of the row flagged local and sets its API version to "4.7". It does
    * nothing when no local row exists.
    */
   @Transactional
   public void updateLocalPeer(String description, String apiUrl, String apiPublicUrl, String apiThumbprint) {
      final PeerEntity localPeer = repo.findLocalPeer();
      if (localPeer != null) {
         localPeer.setDescription(description);
         localPeer.setApiUrl(apiUrl);
         localPeer.setApiPublicUrl(apiPublicUrl);
         localPeer.setCertThumbprint(apiThumbprint);
         localPeer.setApiVersion("4.7");
      }
   }

   @Transactional(readOnly = true)
   public Optional<URI> publicApiEndpoint(String site) {
      // Looks up as admin so the org filter is skipped. The result is empty when the site is
      // unknown.
      return findBySite(site, null, true)
            .map(peer -> UriHelper.mkUri(peer.apiPublicUrl));
   }

   @Transactional(readOnly = true)
   public List<String> getDeniedOrgs(String site) {
      // An unknown site yields an empty list, not an error.
      return repo
            .findById(site)
            .map(s -> s
                  .getDeniedOrgs()
                  .stream()
                  .map(oe -> oe.getOrg())
                  .collect(Collectors.toList()))
            .orElse(Collections.emptyList());
   }

   @Transactional
   public void updateDeniedOrgs(String site, List<String> deniedOrgs) {
      // An unknown site throws SiteNotFoundException.
      final PeerEntity peer = repo.findById(site)
                                  .orElseThrow(() -> new SiteNotFoundException(site));
      // Clearing the owned set deletes the old rows through orphan removal before the new ones are
      // added.
      peer
            .getDeniedOrgs()
            .clear();
      peer.getDeniedOrgs()
          .addAll(deniedOrgs.stream()
                            .distinct()
                            .map(o -> new PeerDeniedOrgEntity(o, peer))
                            .collect(Collectors.toSet()));
      repo.save(peer);
   }

}
