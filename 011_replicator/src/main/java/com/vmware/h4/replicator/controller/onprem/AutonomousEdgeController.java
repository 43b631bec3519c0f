/*
 * Exposes REST endpoints, active only under the onprem Spring profile, for managing autonomous
 * edges and their networking. Edge records are created, read, updated and removed synchronously
 * through AutonomousEdgeService. Each handler that returns AutonomousEdgeInfo passes it through
 * sanitize() first. Network and uplink-port reads go to AutonomousEdgeNetworkService, while
 * changes to them go through JobFactory and come back as ApiTask handles with status 202.
 * AutonomousEdgeConnector is used only to check an add spec without storing it.
 */
package com.vmware.h4.replicator.controller.onprem;

import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeAddSpec;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeInfo;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeUpdateSpec;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeVmInfo;
import com.vmware.h4.replicator.api.autoedge.EdgeNetworkConfig;
import com.vmware.h4.replicator.api.autoedge.EdgeUplinkPort;
import com.vmware.h4.replicator.api.autoedge.VcInventoryNetwork;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.controller.ControllerBase;
import com.vmware.h4.replicator.services.onprem.AutonomousEdgeConnector;
import com.vmware.h4.replicator.services.onprem.AutonomousEdgeNetworkService;
import com.vmware.h4.replicator.services.onprem.AutonomousEdgeService;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("onprem")
@H4RequestMapping
public class AutonomousEdgeController extends ControllerBase {

   @Autowired
   protected AutonomousEdgeService autonomousEdgeService;

   @Autowired
   protected AutonomousEdgeConnector autonomousEdgeConnector;

   @Autowired
   protected AutonomousEdgeNetworkService autonomousEdgeNetworkService;

   @Autowired
   protected JobFactory jobFactory;

   @RequestMapping(method = RequestMethod.GET, value = "/autonomous-edges")
   public List<AutonomousEdgeInfo> listEdges() {
      // Every edge in the list is sanitized one by one, keeping the list in line with the
      // single-edge endpoints.
      return autonomousEdgeService.listEdges().stream()
            .map(ae -> ae.sanitize())
            .collect(Collectors.toList());
   }

   @RequestMapping(method = RequestMethod.POST, value = "/autonomous-edges")
   @ResponseStatus(HttpStatus.CREATED)
   public AutonomousEdgeInfo addEdge(@Validated @RequestBody AutonomousEdgeAddSpec addSpec) {
      // Creation is synchronous and answers 201 with the stored edge, sanitized like every other
      // AutonomousEdgeInfo this controller returns.
      return autonomousEdgeService.addEdge(addSpec).sanitize();
   }

   @RequestMapping(method = RequestMethod.POST, value = "/autonomous-edges/check")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void validateAddSpec(@Validated @RequestBody AutonomousEdgeAddSpec addSpec) {
      autonomousEdgeConnector.validateEdgeEndpoint(addSpec);
   }

   @RequestMapping(method = RequestMethod.PUT, value = "/autonomous-edges/{aeId}")
   public AutonomousEdgeInfo updateEdge(@PathVariable UUID aeId,
         @Validated @RequestBody AutonomousEdgeUpdateSpec updateSpec) {

      return autonomousEdgeService.updateEdge(aeId, updateSpec).sanitize();
   }

   @RequestMapping(method = RequestMethod.GET, value = "/autonomous-edges/{aeId}")
   public AutonomousEdgeInfo getEdge(@PathVariable UUID aeId) {
      return autonomousEdgeService.getEdge(aeId).sanitize();
   }

   @ResponseStatus(HttpStatus.NO_CONTENT)
   @RequestMapping(method = RequestMethod.DELETE, value = "/autonomous-edges/{aeId}")
   public void removeEdge(@PathVariable UUID aeId) {
      // Removal is synchronous and returns 204 with no body.
      autonomousEdgeService.removeAutonomousEdge(aeId);
   }

   @RequestMapping(method = RequestMethod.GET, value = "/managers/{managerId}/vcenters/{vcId}/edge-vms")
   public List<AutonomousEdgeVmInfo> listEdgeVms(
         @PathVariable String managerId, @PathVariable String vcId) {
      return autonomousEdgeService.listEdgeVms(managerId, vcId);
   }

   /**
    * Config networks and stretch networks are separate lists from the network service, each looked
    * up by edge id.
    */
   @RequestMapping(method = RequestMethod.GET, value = "/autonomous-edges/{aeId}/available-config-networks")
   public List<VcInventoryNetwork> availableNetworks(@PathVariable UUID aeId) {
      return autonomousEdgeNetworkService.listAvailableEdgeNetworks(aeId);
   }

   @RequestMapping(method = RequestMethod.GET, value = "/autonomous-edges/{aeId}/available-stretch-networks")
   public List<VcInventoryNetwork> availableStretchNetworks(@PathVariable UUID aeId) {
      return autonomousEdgeNetworkService.listAvailableStretchNetworks(aeId);
   }

   @RequestMapping(method = RequestMethod.GET, value = "/autonomous-edges/{aeId}/network-config")
   public EdgeNetworkConfig getNetworkConfig(@PathVariable UUID aeId) {
      return autonomousEdgeNetworkService.getEdgeNetworkConfig(aeId);
   }

   @RequestMapping(method = RequestMethod.PUT, value = "/autonomous-edges/{aeId}/network-config")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<EdgeNetworkConfig> updateNetworkConfig(@PathVariable UUID aeId,
         @Validated @RequestBody EdgeNetworkConfig config) {
      return jobFactory.configureAutoEdgeNetworksJob(aeId, config);
   }

   @RequestMapping(method = RequestMethod.GET, value = "/autonomous-edges/{aeId}/uplink-port")
   public EdgeUplinkPort getUplinkPort(@PathVariable UUID aeId) {
      return autonomousEdgeNetworkService.getUplinkPort(aeId);
   }

   @RequestMapping(method = RequestMethod.PUT, value = "/autonomous-edges/{aeId}/uplink-port")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<EdgeUplinkPort> configureUplinkPort(@PathVariable UUID aeId,
         @Validated@RequestBody EdgeUplinkPort edgeUplinkPort) {
      return jobFactory.configureAutoEdgeUplinkPortJob(aeId, edgeUplinkPort);
   }

   @RequestMapping(method = RequestMethod.DELETE, value = "/autonomous-edges/{aeId}/uplink-port")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<Void> deleteUplinkPort(@PathVariable UUID aeId) {
      return jobFactory.deleteAutoEdgeUplinkPortJob(aeId);
   }
}
