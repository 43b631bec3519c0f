/*
 * Receives state pushed to the manager about replicators and the VMs they handle, and forwards it
 * to ReplicatorService, ReplicationService and VmConfigCache. LWD settings are attributed to
 * currentOwner() parsed as a UUID, so a value that is not a UUID string fails the request with
 * IllegalArgumentException. Every handler except sync answers 204 with no body.
 */
package com.vmware.h4.manager.controller;

import com.vmware.h4.manager.replicator.ReplicatorService;
import com.vmware.h4.manager.services.ReplicationService;
import com.vmware.h4.manager.services.VmConfigCache;
import com.vmware.h4.replicator.api.SourceVmsChangedRequest;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.api.monitoring.VmConfigInfo;
import com.vmware.h4.replicator.api.replication.ManagerSync;
import com.vmware.h4.replicator.api.replication.ReplicatorSync;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ReplicatorStateController extends ControllerBase {

  private static final Logger log = LoggerFactory.getLogger(ReplicatorStateController.class);

  @Autowired protected ReplicatorService replicatorService;
  @Autowired protected ReplicationService replicationService;
  @Autowired protected VmConfigCache vmConfigCache;

  @RequestMapping(method = RequestMethod.POST, value = "/replicators/lwd-settings")
  public ResponseEntity<Void> replicatorLwdSettings(@RequestBody LwdSettings lwdSettings) {
    replicatorService.onLwdSettingsReceived(UUID.fromString(currentOwner()) , lwdSettings);
    return new ResponseEntity<>(HttpStatus.NO_CONTENT);
  }

  @RequestMapping(method=RequestMethod.POST, value = "/replicators/sync")
  public ReplicatorSync replicatorSync(@RequestBody ManagerSync sync) {
    UUID currentOwner = UUID.fromString(currentOwner());

    // The LWD settings are applied first. The cache then takes the persisted VM infos and returns
    // the configs it reports as outdated, and those are passed to prepareReplicatorSync to build
    // the reply.
    replicatorService.onLwdSettingsReceived(currentOwner, sync.lwdSettings);
    List<VmConfigInfo> outdatedConfigs = vmConfigCache.onDestinationSync(sync.persistedInfos);
    return replicatorService.prepareReplicatorSync(outdatedConfigs);
  }

  @RequestMapping(method=RequestMethod.POST, value = "/replicators/dest-state")
  public ResponseEntity<Void> replicatorDestinationState(@RequestBody List<DestinationReplicationState> state) {
    // Trace level logs the full state objects. Otherwise debug level logs only their ids, and that
    // stream is built only when debug is enabled. The else keeps a single entry when both levels
    // are on.
    if (log.isTraceEnabled()) {
      log.trace("Received destination state: {}", state);
    } else if (log.isDebugEnabled()) {
      log.debug("Received destination state: {}", state.stream().map(s -> s.id).collect(Collectors.toList()));
    }
    replicatorService.onDestinationStateReceived(state);
    return new ResponseEntity<>(HttpStatus.NO_CONTENT);
  }

  @RequestMapping(method=RequestMethod.POST, value = "/replicators/source-state")
  public ResponseEntity<Void> replicatorSourceState(@RequestBody List<SourceReplicationState> state) {
    // Same logging scheme as the destination state: full objects at trace, ids only at debug.
    if (log.isTraceEnabled()) {
      log.trace("Received source state: {}", state);
    } else if (log.isDebugEnabled()) {
      log.debug("Received source state: {}", state.stream().map(s -> s.id).collect(Collectors.toList()));
    }
    replicatorService.onSourceStateReceived(state);
    return new ResponseEntity<>(HttpStatus.NO_CONTENT);
  }

  @RequestMapping(method = RequestMethod.POST, value = "/replicators/source-vm-change")
  public ResponseEntity<Void> replicatorSourceVmChange(@RequestBody SourceVmsChangedRequest changes) {

    log.debug("Received vm changes {}", changes);

    // The same vmConfigs list updates the cache before ReplicationService is notified, so the
    // cache already holds these configs when onVmsChanged runs.
    vmConfigCache.onSourceVmChanges(changes.vmConfigs);
    replicationService.onVmsChanged(changes.vmConfigs);

    return new ResponseEntity<>(HttpStatus.NO_CONTENT);
  }
}
