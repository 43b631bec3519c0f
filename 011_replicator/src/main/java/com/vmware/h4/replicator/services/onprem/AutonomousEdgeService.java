/*
 * Manages autonomous edges by combining stored records from AutonomousEdgeRepo, in-memory
 * connection state from AutonomousEdgeStateRepo, a client connector and vCenter inventory lookups.
 * Add and update follow the same steps: reduce the API URL to scheme, host and port, trim the
 * username, validate the endpoint with the plain password, encrypt the password, store the record,
 * then acquire and release a client so a connection is set up. Every returned AutonomousEdgeInfo
 * carries its current state plus vCenter and VM display names, and each name is an empty string
 * when its lookup fails. Removal is refused while the edge reports L2 VPN sessions.
 */
package com.vmware.h4.replicator.services.onprem;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeAddSpec;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeInfo;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeUpdateSpec;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeVmInfo;
import com.vmware.h4.replicator.api.exceptions.AutonomousEdgeAlreadyRegisteredException;
import com.vmware.h4.replicator.api.exceptions.AutonomousEdgeHasL2VpnSessionsException;
import com.vmware.h4.replicator.api.inventory.VcenterSummary;
import com.vmware.h4.replicator.util.PropertyCollectorUtil;
import com.vmware.h4.replicator.vc.EdgeVmBrowserService;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.h4.replicator.vc.inventory.VcInventoryService;
import com.vmware.nsx.autonomous.edge.client.AutonomousEdgeClient;
import com.vmware.nsx.autonomous.edge.client.AutonomousEdgeSettings;
import com.vmware.resource.ResourceFactory;
import com.vmware.util.HashUtil;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.sso.ServiceEndpoint;
import com.vmware.vlsi.client.vc.VcConnection;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

@Service
@Profile("onprem")
public class AutonomousEdgeService {

   private static final Logger log = LoggerFactory.getLogger(AutonomousEdgeService.class);

   @Autowired
   private AutonomousEdgeRepo autonomousEdgeRepo;

   @Autowired
   private AutonomousEdgeStateRepo stateRepo;

   @Autowired
   protected SecretKeeper secretKeeper;

   @Autowired
   @Qualifier("secureHashUtil")
   protected HashUtil hashUtil;

   @Autowired
   protected AutonomousEdgeConnector connector;

   @Autowired
   protected VcInventoryService vcInventoryService;

   @Autowired
   protected VcConnector vcConnector;

   @Autowired
   protected ResourceFactory<VcConnection, VlsiSettings> vcFactory;

   @Autowired
   protected PropertyCollectorUtil pcUtil;

   /**
    * Product name passed to EdgeVmBrowserService when listing edge VMs; it is nsx-edge when the
    * property is unset.
    */
   @Value("${edge.product.name:nsx-edge}")
   protected String nsxProductName;

   public List<AutonomousEdgeInfo> listEdges() {
      // Each stored edge gets its state first and its display names second; an edge with no
      // recorded state gets a default AutonomousEdgeState.
      return autonomousEdgeRepo.listEdges().stream()
              .map(e -> e.withState(stateRepo.getState(e.id)))
              .map(this::addVcVmNamesToInfo)
              .collect(Collectors.toList());
   }

   public AutonomousEdgeInfo addEdge(AutonomousEdgeAddSpec addSpec) {
      log.info("Registering new autonomous edge with spec {}", addSpec);

      addSpec = addSpec.withApiUrl(validateAndResolveApiUrl(addSpec.apiUrl));
      addSpec = addSpec.withUsername(addSpec.username.trim());

      // The endpoint is validated while the password is still plain text; the next step swaps in
      // the encrypted form, and that encrypted form is what gets stored.
      connector.validateEdgeEndpoint(addSpec);

      addSpec = addSpec.withPassword(secretKeeper.encrypt(addSpec.password));

      try {
         AutonomousEdgeInfo edge = autonomousEdgeRepo.addEdge(addSpec);

         // this call will insert an active connection to the Autonomous Edge
         AutonomousEdgeClient unused = connector.acquire(edge);
         // The client is closed straight away because only acquiring it matters here; the null
         // check covers a connector that returns no client.
         if (unused != null) {
            unused.close();
         }

         return addVcVmNamesToInfo(edge.withState(stateRepo.getState(edge.id)));
      } catch (DataIntegrityViolationException e) {
         if (e.getCause() instanceof ConstraintViolationException) {
            ConstraintViolationException cve = (ConstraintViolationException) e.getCause();
            if ("uk_edge_vm_id".equals(cve.getConstraintName())) {
               throw new AutonomousEdgeAlreadyRegisteredException(addSpec.vcUuid.toString(), addSpec.moId);
            }
         }

         throw e;
      }
   }

   public AutonomousEdgeInfo updateEdge(UUID id, AutonomousEdgeUpdateSpec updateSpec) {
      log.info("Updating autonomous edge {} with spec {}", id, updateSpec);

      updateSpec = updateSpec.withApiUrl(validateAndResolveApiUrl(updateSpec.apiUrl));
      updateSpec = updateSpec.withUsername(updateSpec.username.trim());

      connector.validateEdgeEndpoint(updateSpec);

      updateSpec = updateSpec.withPassword(secretKeeper.encrypt(updateSpec.password));

      // Settings are read before the row changes, so the evict below targets the connection built
      // from the old URL and credentials, not the new ones.
      AutonomousEdgeSettings oldSettings = connector.getSettings(id);

      AutonomousEdgeInfo edge = autonomousEdgeRepo.updateEdge(id, updateSpec);

      connector.evict(oldSettings);

      // this call will insert an active connection to the Autonomous Edge
      AutonomousEdgeClient unused = connector.acquire(edge);
      if (unused != null) {
         unused.close();
      }

      return addVcVmNamesToInfo(edge.withState(stateRepo.getState(edge.id)));
   }

   public AutonomousEdgeInfo getEdge(UUID id) {
      AutonomousEdgeInfo autonomousEdge = autonomousEdgeRepo.getEdge(id)
              .withState(stateRepo.getState(id));
      return addVcVmNamesToInfo(autonomousEdge);
   }

   public void removeAutonomousEdge(UUID id) {
      log.info("Unregistering autonomous edge {} ", id);

      boolean sessionsPresent = false;
      AutonomousEdgeInfo edgeInfo = autonomousEdgeRepo.getEdge(id);
      // Any exception while acquiring the client or reading sessions is swallowed, so an
      // unreachable edge counts as having no sessions and can still be removed.
      try (AutonomousEdgeClient client = connector.acquire(edgeInfo)) {
         if (!client.l2VpnSessions().results.isEmpty()) {
            sessionsPresent = true;
            log.warn("There are sessions associated with autonomous edge {} ", id);
         }
      } catch (Exception e) {
         // pass, fine to delete inaccessible edge
      }

      // The throw sits outside the try block because the catch-all above would otherwise swallow
      // it.
      if (sessionsPresent) {
         throw new AutonomousEdgeHasL2VpnSessionsException(edgeInfo.name);
      }

      // As in update, the old settings are captured before the row is deleted so that the
      // connection built from them can be evicted afterwards.
      AutonomousEdgeSettings oldSettings = connector.getSettings(id);

      autonomousEdgeRepo.removeEdge(id);

      connector.evict(oldSettings);
   }

   public List<AutonomousEdgeVmInfo> listEdgeVms(String managerId, String vcId) {
      // The vcId is compared with each endpoint's instance id; when none matches, the method
      // returns an empty list instead of failing.
      List<ServiceEndpoint> vcEndpoints = vcInventoryService.getVcEndpoints();
      Optional<ServiceEndpoint> vCenter = vcEndpoints.stream().
              filter(v -> v.getInstanceId().equals(vcId)).
              findFirst();

      if (!vCenter.isPresent()) {
         return Collections.emptyList();
      }

      ServiceEndpoint endpoint = vCenter.get();
      // The managerId string is parsed inside the try, so a malformed value is logged with the
      // endpoint and rethrown just like a connection failure.
      try (VcConnection connection = vcConnector.acquireMonitoringConnectionLatest(
              UUID.fromString(managerId), endpoint)) {
         ViewManager viewManager = connection.createStub(
                 ViewManager.class, connection.getContent().getViewManager());
         ManagedObjectReference rootFolder = connection.getContent().getRootFolder();

         // The browse starts at the vCenter root folder, so the whole inventory is searched for
         // edge VMs.
         return new EdgeVmBrowserService(
                 99, vcFactory, pcUtil, viewManager, rootFolder, nsxProductName).
                 refresh(connection.getSettings(), Collections.singletonList(rootFolder));
      } catch (Exception e) {
         log.warn("Couldn't talk to VC {} due to {}", endpoint, e);
         throw e;
      }
   }

   /**
    * Builds a new info object that copies every field except the vCenter and VM names, which are
    * looked up again on every call with nothing cached.
    */
   private AutonomousEdgeInfo addVcVmNamesToInfo(AutonomousEdgeInfo autonomousEdge) {
      autonomousEdge = new AutonomousEdgeInfo(
              autonomousEdge.id,
              autonomousEdge.managerId,
              autonomousEdge.vcUuid,
              getVcName(autonomousEdge.managerId, autonomousEdge.vcUuid),
              autonomousEdge.moId,
              getVmName(autonomousEdge.managerId, autonomousEdge.vcUuid, autonomousEdge.moId),
              autonomousEdge.apiUrl,
              autonomousEdge.thumbprint,
              autonomousEdge.username,
              autonomousEdge.password,
              autonomousEdge.name,
              autonomousEdge.description,
              autonomousEdge.state);
      return autonomousEdge;
   }

   private String getVmName(UUID managerId, UUID vcId, String vmId) {
      // The empty string is what the caller gets when the inventory lookup throws.
      String vmName = "";
      try {
         vmName = vcInventoryService.getVmName(managerId, vcId.toString(), vmId);
      } catch (Exception e) {
         log.warn("Could not retrieve autonomous edge VM {} name.", vmId);
      }
      return vmName;
   }

   private String getVcName(UUID managerId, UUID vcId) {
      String vcName = "";
      try {
         List<VcenterSummary> vcenters = vcInventoryService.getVcenterServers(managerId);
         // When none of the manager's vCenters has a matching vcId, get() throws
         // NoSuchElementException and the catch turns it into the empty-string result.
         VcenterSummary vcenter = vcenters.stream()
                 .filter(vc -> vcId.toString().equals(vc.vcId))
                 .findFirst().get();
         vcName = vcenter.siteName;
      } catch (Exception e) {
         log.warn("Could not retrieve autonomous edge VC {} name.", vcId.toString());
      }
      return vcName;
   }

   /**
    * Keeps only scheme, host and port and drops any path, query or user info, so an https URL with
    * port 443 and path /api/v1 becomes just https, the host and 443. A URL without a port gives -1
    * from getPort, and URI then leaves the port out. Any parsing failure becomes BadUserInput on
    * the apiUrl field.
    */
   private static String validateAndResolveApiUrl(String url) {
      try {
         URL apiUrl = new URL(url);
         return new URI(apiUrl.getProtocol(), null, apiUrl.getHost(), apiUrl.getPort(), null, null, null).toString();
      } catch (Exception e) {
         throw new BadUserInput("apiUrl", url);
      }
   }
}
