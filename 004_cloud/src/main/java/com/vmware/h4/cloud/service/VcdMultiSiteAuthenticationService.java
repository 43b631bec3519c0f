/*
 * Resolves which organizations are associated with organizations at a peer site. Both public
 * methods first ask the peer, through getRemoteSiteAssociationInfo, for its site id, then read
 * association data from the local vCloud. getAssociatedOrgs covers the caller's own org using the
 * user client. getAllAssociatedOrgs covers every local org through an admin query and groups
 * partner names by local org.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.cloud.api.model.vcloud.VcloudOrgAssociationInfo;
import com.vmware.h4.cloud.api.model.vcloud.VcloudSiteAssociationInfo;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultSiteOrgAssociationRecordType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Provides functionality to resolve organizations associated across cloud
 * federations.
 *
 */
@Service
public class VcdMultiSiteAuthenticationService {

   @Autowired
   protected PeerConnector peerConnector;

   @Autowired
   protected C4SecurityHolder securityHolder;

   @Autowired
   protected VcloudConnector vcloudConnector;

   @Autowired
   protected LocalVcloudInventoryService vcloudInventoryService;

   public VcloudOrgAssociationInfo getAssociatedOrgs(String site) {
      VcloudSiteAssociationInfo remoteSiteAssociation = getRemoteSiteAssociationInfo(site);
      try (VcloudClient client = vcloudConnector.acquire()) {
         // Keeps only associations whose site id equals the peer's, so partners at other sites are
         // dropped; the result is labelled with the caller's org name.
         List<String> remoteOrgs = client.getOrgAssociations(client.getOrgId()).getOrgAssociationMember()
                  .stream()
                  .filter(assoc -> remoteSiteAssociation.siteId.equals(assoc.getSiteId()))
                  .map(assoc -> assoc.getOrgName())
                  .collect(Collectors.toList());
         return new VcloudOrgAssociationInfo(site, securityHolder.getUserOrg(), remoteOrgs);
      }
   }

   public List<VcloudOrgAssociationInfo> getAllAssociatedOrgs(String site) {
      VcloudSiteAssociationInfo remoteSiteAssociation = getRemoteSiteAssociationInfo(site);
      List<QueryResultSiteOrgAssociationRecordType> associations = new ArrayList<>();
      try (VcloudClient client = vcloudConnector.acquireAdmin()) {
         // Filters by the peer's site id converted from URN to a bare id; each record is collected
         // through the callback, and the admin client is closed before grouping starts.
         client.query.queryAll(QueryType.SITE_ORG_ASSOCIATION, QueryFormat.RECORDS,
                  "associateSiteId==" + VcdApiUtil.urn2id(remoteSiteAssociation.siteId),
                  r -> associations.add((QueryResultSiteOrgAssociationRecordType) r));
      }
      // One entry per local org UUID, listing its partner org names in record order;
      // UUID.fromString throws IllegalArgumentException on a local org id that is not a UUID.
      Map<UUID,List<String>> assocByOrg = associations
               .stream()
               .collect(Collectors.groupingBy(r -> UUID.fromString(r.getLocalOrgId()),
                        Collectors.mapping(assoc -> assoc.getAssociateOrgName(),
                                 Collectors.toList())));
      // Looked up below by the lowercase string form from UUID.toString; an org missing from the
      // returned map gets a null name.
      Map<String,String> orgIdToName = vcloudInventoryService.resolveOrgs(assocByOrg.keySet());
      return assocByOrg
               .entrySet()
               .stream()
               .map(orgToOrgs -> new VcloudOrgAssociationInfo(site,
                        orgIdToName.get(orgToOrgs.getKey().toString()),
                        orgToOrgs.getValue())).collect(Collectors.toList());
   }

   protected VcloudSiteAssociationInfo getRemoteSiteAssociationInfo(String site) {
      try (PeerClient remoteC4 = peerConnector.acquire(site)) {
         return remoteC4.peer.vcdSiteAssociationInfo();
      } catch (PermissionDeniedException e) {
         throw new UnsupportedOperationException();
      }
   }

}
