package com.vmware.h4.replicator.h4dm;

import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.replicator.api.exceptions.ManagerNotFoundException;
import com.vmware.h4.replicator.api.h4dm.DestinationFileLocation;
import com.vmware.h4.replicator.api.h4dm.SourceFileLocation;
import com.vmware.h4.replicator.api.h4dm.VmDiskInfo;
import com.vmware.h4.replicator.api.h4dm.exception.FailedToFindASuitableHostException;
import com.vmware.h4.replicator.api.model.ManagerPeer;
import com.vmware.h4.replicator.h4dm.model.DmReplicatedDiskInfo;
import com.vmware.h4.replicator.h4dm.model.DmSourceDiskInfo;
import com.vmware.h4.replicator.replication.util.PathInfo;
import com.vmware.h4.replicator.repo.ManagerRepo;
import com.vmware.h4.replicator.util.DatastoreHelper;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.h4dm.api.exception.EntityNotFoundException;
import com.vmware.h4dm.api.model.DiskPathModificationInfo;
import com.vmware.h4dm.api.model.IncrementalInfo;
import com.vmware.h4dm.api.model.LocationInfo;
import com.vmware.h4dm.api.model.NewLocationRequest;
import com.vmware.h4dm.api.model.NewRemoteLocationRequest;
import com.vmware.h4dm.api.model.NewVimRequest;
import com.vmware.h4dm.api.model.RemoteLocationInfo;
import com.vmware.h4dm.api.model.VimInfo;
import com.vmware.h4dm.client.DataMoverClient;
import com.vmware.http.UriHelper;
import com.vmware.rest.client.util.CollectionUtil;
import com.vmware.spring.security.RandomUtil;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vlsi.client.vc.VcConnection;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A service class to forward to the Data Mover the replication operations on vmdks and files that compose a vm,
 * and to register vims and datastore locations with the Data Mover.
 */
@Service
public class DataMoverService {
   private static final Logger log = LoggerFactory.getLogger(DataMoverService.class);

   @Autowired
   protected DataMoverConnector dataMoverConnector;

   @Autowired
   protected VcConnector vcConnector;

   @Autowired
   protected ManagerRepo managerRepo;

   @Autowired
   protected ReplicatorSecurityHolder securityHolder;

   @Autowired
   protected SecretKeeper secretKeeper;

   @Autowired
   protected RandomUtil randomUtil;

   @Autowired
   protected DatastoreHelper datastoreHelper;

   /**
    * Add vim of the provided vCenter (by id) to the Data Mover.
    * The manager obtains the selected vCenter endpoint, ca certs and credentials that Data Mover will further use
    * to establish connection to the provided vCenter.
    *
    * @param vcId vCenter id
    * @return VimInfo added to the Data Mover
    */
   public VimInfo addVim(String vcId) {
      URI vcUri;
      // The vCenter connection is only needed for its endpoint URI. It is closed before
      // certificates are fetched and the Data Mover is called.
      try(VcConnection vcConn = vcConnector.acquireLatest(vcId)) {
         vcUri = vcConn.getClientConfig().getExtraClient().getBinding().getEndpointUri();
      }
      // CA certs are fetched from the vCenter host and port only; the endpoint path is dropped.
      List<String> caCerts = VimUtil.getVimCaCerts(UriHelper.mkUri(vcUri.getHost(), vcUri.getPort()),
            vcConnector.vcCertificates(vcId));
      UUID managerId = securityHolder.getManagerId();
      ManagerPeer manager = managerRepo.findById(managerId)
         .orElseThrow(() -> new ManagerNotFoundException(managerId.toString()));
      // The Data Mover receives the manager's local user and decrypted password, and uses them for
      // its own vCenter login.
      NewVimRequest request = new NewVimRequest(
         vcUri.toString(),
         caCerts,
         manager.localUser,
         secretKeeper.decrypt(manager.localPassword));
      try(DataMoverClient client = dataMoverConnector.acquire()) {
         return client.addVim(request);
      }
   }

   /**
    * Add locations to the Data Mover on the opposite side source Data Mover.
    *
    * @param owner remote location owner
    * @param peerUrl endpoint of the opposite side Data Mover of the source side
    * @param peerCert cert of the opposite side Data Mover of the source side
    * @param peerSni sni of the opposite side Data Mover of the source side
    * @param peerLocations a list of ids of opposite side locations of the source side
    * @return a list of remote locations which are the input for the opposite side disk/file-forward task
    */
   public List<RemoteLocationInfo> addRemoteLocations(String owner, String peerUrl, String peerCert, String peerSni,
                                                      List<DestinationFileLocation> peerLocations) {
      // Null or empty input returns an empty list without acquiring a Data Mover client.
      if (null == peerLocations || peerLocations.isEmpty()) {
         return Collections.emptyList();
      }
      try (DataMoverClient client = dataMoverConnector.acquire()) {
         // The stream is collected inside the try, so every addRemoteLocation call finishes before
         // the client is closed. One result is produced per peer location, in input order.
         return peerLocations.stream().map(
            dl -> new NewRemoteLocationRequest(owner, dl.cookie, peerUrl, peerCert, peerSni, dl.locationId))
            .map(r -> client.addRemoteLocation(r)).collect(Collectors.toList());
      }
   }

   /**
    * Add locations required to make the transfer to the source side Data Mover.
    *
    * @param owner destination side manager-peer.id
    * @param vcId id of the vCenter of interest
    * @param pathInfo datastore and path to create the locations in
    * @param vimId id of the registered VIMs of the target replication vCenter
    * @param disks mapping of the disk uuid to the names
    * @param files names of vm support files
    * @return DestinationFileLocations
    */
   public List<DestinationFileLocation> createDestinationLocations(
      String owner, String vcId, PathInfo pathInfo, String vimId, Map<UUID, String> disks, List<String> files) {
      List<DestinationFileLocation> result = new ArrayList<>();
      // One host is chosen for the whole datastore and reused for every disk and file. If none
      // qualifies, this throws before any location is added.
      String hostId = selectHostForAccessToDatastore(vcId, pathInfo.datastore.moId);
      try (DataMoverClient client = dataMoverConnector.acquire()) {
         for (Map.Entry<UUID, String> diskEntry : disks.entrySet()) {
            // Each location gets its own random cookie. The cookie is returned so the source side
            // can pass it in NewRemoteLocationRequest when forwarding.
            String cookie = randomUtil.randomString();
            LocationInfo location = addLocation(client, owner, cookie, vimId, hostId, diskEntry.getValue(), pathInfo);
            // Disk entries are keyed by the disk uuid string and flagged true. File entries below
            // are keyed by file name and flagged false.
            result.add(new DestinationFileLocation(diskEntry.getKey().toString(), location.id, true, cookie));
         }

         for (String file : files) {
            String cookie = randomUtil.randomString();
            LocationInfo location = addLocation(client, owner, cookie, vimId, hostId, file, pathInfo);
            result.add(new DestinationFileLocation(file, location.id, false, cookie));
         }
      }
      return result;
   }

   protected LocationInfo addLocation(
      DataMoverClient client, String owner, String cookie, String vimId, String hostId, String name, PathInfo pathInfo) {
      String path = datastoreHelper.getDatastorePath(pathInfo.datastore.name, pathInfo.path, name);
      NewLocationRequest request = new NewLocationRequest(owner, cookie, vimId, hostId, pathInfo.datastore.moId, path);
      return client.addLocation(request);
   }

   /**
    * Make a list of disk/file locations aware by the Data Mover.
    * The process doesn't involve data copying.
    * Each location carries the registered VIMs of the origin vCenter, a host that has access
    * to the datastore and the datastore id itself.
    *
    * @param vcId id of the vCenter from which data should be copied
    * @param vimId id of the registered VIMs of the origin vCenter
    * @param datastoreIds ids of the datastores to make locations on
    * @param disks disk info list of the data to copy
    * @param filePaths list of paths to the files to copy
    * @return list of the source FileLocations to copy the data from
    */
   public List<SourceFileLocation> createSourceLocations(
      String vcId, String vimId, Set<String> datastoreIds, List<VmDiskInfo> disks, List<String> filePaths) {
      List<SourceFileLocation> result = new ArrayList<>();
      // Only when both inputs are empty does this return without contacting vCenter.
      if (CollectionUtil.isNullOrEmpty(disks) && CollectionUtil.isNullOrEmpty(filePaths)) {
         return result;
      }

      Map<String, String> dsNameToId = new HashMap<>();
      // Host selection opens its own vCenter connection before the name lookup below. Any
      // datastore without a suitable host fails the whole call.
      Map<String, String> hostsForAccess = selectHostsForAccessToDatastores(vcId, datastoreIds);
      try(VcConnection vcConn = vcConnector.acquireLatest(vcId)) {
         // Paths carry the datastore name, not its id, so names are mapped back to ids. Two
         // datastores with the same name keep the later id. A path on a datastore not in
         // datastoreIds gets a null id and a null host.
         datastoreIds.forEach(dsId -> dsNameToId.put(((Datastore)vcConn.createStub(Datastore.class, dsId)).getName(), dsId));
      }

      // Files are added to the result before disks.
      filePaths.forEach(fp -> {
         String dsId = dsNameToId.get(datastoreHelper.getDsNameFromPath(fp));
         result.add(new SourceFileLocation(vimId, hostsForAccess.get(dsId), dsId, fp, datastoreHelper.getFileNameFromPath(fp), false));
      });
      disks.forEach(d -> {
         String dsId = dsNameToId.get(datastoreHelper.getDsNameFromPath(d.diskPath));
         result.add(new SourceFileLocation(vimId, hostsForAccess.get(dsId), dsId, d.diskPath, datastoreHelper.getFileNameFromPath(d.diskPath), true));
      });
      return result;
   }

   protected Map<String, String> selectHostsForAccessToDatastores(String vcId, Set<String> datastoreIds) {
      try(VcConnection vcConn = vcConnector.acquireLatest(vcId)) {
         // A single vCenter connection serves every datastore. The Set input cannot produce
         // duplicate keys, which would make toMap throw.
         return datastoreIds.stream().collect(
            Collectors.toMap(d -> d, d -> selectHostForAccess(vcConn, d)));
      }
   }

   protected String selectHostForAccessToDatastore(String vcId, String datastoreId) {
      try(VcConnection vcConn = vcConnector.acquireLatest(vcId)) {
         return selectHostForAccess(vcConn, datastoreId);
      }
   }

   /**
    * Picks a host that has the datastore mounted, accessible and read-write. Candidates are
    * shuffled so repeated calls spread across hosts. Null mount flags count as false.
    */
   protected String selectHostForAccess(VcConnection vcConn, String datastoreId) {
      Datastore ds = vcConn.createStub(Datastore.class, datastoreId);
      Datastore.HostMount[] hosts = ds.getHost();
      if (null != hosts && hosts.length > 0) {
         // Arrays.asList is backed by the array, so the shuffle also reorders the array returned
         // by getHost.
         List<Datastore.HostMount> hostCandidates = Arrays.asList(hosts);
         Collections.shuffle(hostCandidates);
         for (Datastore.HostMount host : hostCandidates) {
            boolean isMounted = host.getMountInfo().getMounted() != null && host.getMountInfo().getMounted();
            boolean isAccessible = host.getMountInfo().getAccessible() != null && host.getMountInfo().getAccessible();
            MountInfo.AccessMode accessMode = null;
            try {
               // A null or unrecognised access mode leaves accessMode null, and the host is
               // skipped.
               accessMode = MountInfo.AccessMode.valueOf(host.getMountInfo().getAccessMode());
            } catch (Exception ignored) {
            }
            if (isMounted && isAccessible && accessMode == MountInfo.AccessMode.readWrite) {
               // Returns the host's managed object id value.
               return host.getKey().getValue();
            }
         }
      }
      log.error("Couldn't find any suitable host for datastore {}.", datastoreId);
      // Also thrown when the datastore reports no hosts at all.
      throw new FailedToFindASuitableHostException(datastoreId);
   }

   /**
    * Generate asynchronous tasks that forward vmdks of the snapshot to the Data Mover on the opposite site.
    * This process involve data copying to the Data Mover on the opposite site of replication.
    * Disks with a change id are forwarded incrementally.
    *
    * @param vmId vm id
    * @param snapshotId snapshot id
    * @param owner destination side manager-peer.id
    * @param peerUrl endpoint of the target Data Mover
    * @param peerCert certificate of the target Data Mover
    * @param peerSni sni header value of the target Data Mover
    * @param srcLocationsMap mapping of the disk info to the source locations
    * @param dstLocationsMap mapping of the disk info to the destination locations
    * @param srcDisksMap mapping of the disk uuid to the changed disk info
    * @param forwardTaskIds ids to assign to the forward tasks
    * @return map of the forward tasks by disk uuid
    */
   public Map<String, ApiTask<Void>> forwardDisks(
      String vmId, String snapshotId, String owner, String peerUrl, String peerCert, String peerSni,
      Map<String, SourceFileLocation> srcLocationsMap, Map<String, DestinationFileLocation> dstLocationsMap,
      Map<String, DmSourceDiskInfo> srcDisksMap, List<UUID> forwardTaskIds) {
      Map<String, ApiTask<Void>> forwardDiskTasks = new HashMap<>();
      // One task id is consumed per disk in srcLocationsMap iteration order. A HashMap's order is
      // unspecified, so ids are not tied to disks by list position. Fewer ids than disks throws
      // NoSuchElementException.
      Iterator<UUID> taskIt = forwardTaskIds.iterator();
      try (DataMoverClient client = dataMoverConnector.acquire()) {
         for (String diskUuid : srcLocationsMap.keySet()) {
            SourceFileLocation srcLocation = srcLocationsMap.get(diskUuid);
            // A fresh local location with its own random cookie is registered for each forward,
            // separate from the SourceFileLocation.
            NewLocationRequest localLocation = new NewLocationRequest(
               owner, randomUtil.randomString(), srcLocation.vimId, srcLocation.hostForAccess, srcLocation.datastoreId, srcLocation.path);
            String localLocationId = client.addLocation(localLocation).id;

            // dstLocationsMap and srcDisksMap must hold every key of srcLocationsMap. A missing
            // key causes a NullPointerException here or below.
            DestinationFileLocation dstLocation = dstLocationsMap.get(diskUuid);
            NewRemoteLocationRequest remoteLocation = new NewRemoteLocationRequest(
               owner, dstLocation.cookie, peerUrl, peerCert, peerSni, dstLocation.locationId);
            DmSourceDiskInfo disk = srcDisksMap.get(diskUuid);
            IncrementalInfo incrementalInfo = null;
            // A blank changeId leaves IncrementalInfo null, so the disk is forwarded without
            // incremental info.
            if (StringUtils.isNotBlank(disk.changeId)) {
               incrementalInfo = new IncrementalInfo(vmId, disk.key, snapshotId, disk.changeId);
            }
            forwardDiskTasks.put(diskUuid, client.forwardDisk(localLocationId, remoteLocation, incrementalInfo, taskIt.next()));
         }
         return forwardDiskTasks;
      }
   }

   /**
    * Generate asynchronous tasks to forward vm related locations to the target Data Mover.
    * This process involve data copying to the Data Mover on the opposite site of replication.
    *
    * @param owner destination side manager-peer.id
    * @param peerUrl endpoint of the target Data Mover
    * @param peerCert certificate of the target Data Mover
    * @param peerSni sni header value of the target Data Mover
    * @param srcLocationsMap mapping of the file name to the source locations
    * @param dstLocationsMap mapping of the file name to the destination locations
    * @param forwardTaskIds ids to assign to the forward tasks
    * @return map of the forward tasks by file name
    */
   public Map<String, ApiTask<Void>> forwardFiles(String owner, String peerUrl, String peerCert, String peerSni,
                                                  Map<String, SourceFileLocation> srcLocationsMap,
                                                  Map<String, DestinationFileLocation> dstLocationsMap,
                                                  List<UUID> forwardTaskIds) {
      Map<String, ApiTask<Void>> forwardFileTasks = new HashMap<>();
      // Same task id rules as forwardDisks: one id per file in map iteration order, and there must
      // be at least as many ids as files.
      Iterator<UUID> taskIt = forwardTaskIds.iterator();
      try (DataMoverClient client = dataMoverConnector.acquire()) {
         for (String file : srcLocationsMap.keySet()) {
            SourceFileLocation srcLocation = srcLocationsMap.get(file);
            NewLocationRequest localLocation = new NewLocationRequest(
               owner, randomUtil.randomString(), srcLocation.vimId, srcLocation.hostForAccess, srcLocation.datastoreId, srcLocation.path);
            String localLocationId = client.addLocation(localLocation).id;

            // dstLocationsMap must hold every file name in srcLocationsMap.
            DestinationFileLocation dstLocation = dstLocationsMap.get(file);
            NewRemoteLocationRequest remoteLocation = new NewRemoteLocationRequest(
               owner, dstLocation.cookie, peerUrl, peerCert, peerSni, dstLocation.locationId);
            forwardFileTasks.put(file, client.forwardFile(localLocationId, remoteLocation, taskIt.next()));
         }
         return forwardFileTasks;
      }
   }

   /**
    * Generate asynchronous task to sanitize a target vmx through the Data Mover.
    * The sanitize operation should fix disk names to point to replicated vmdks.
    *
    * @param owner destination side manager-peer.id
    * @param vcId id of the vCenter of interest
    * @param pathInfo datastore and path of the vmx
    * @param vimId id of the registered VIMs of the target replication vCenter
    * @param vmx vmx file name (relative path)
    * @param disks list of replicated (already existing on the target) disks of the vm
    * @return the sanitize task
    */
   public ApiTask<Void> sanitizeVmx(String owner, String vcId, PathInfo pathInfo, String vimId,
                                    String vmx, List<DmReplicatedDiskInfo> disks) {
      String hostId = selectHostForAccessToDatastore(vcId, pathInfo.datastore.moId);
      // Disk paths are built before the Data Mover client is acquired.
      List<DiskPathModificationInfo> diskPaths = disks.stream().map(this::toDiskPathModificationInfo).collect(Collectors.toList());

      try(DataMoverClient client = dataMoverConnector.acquire()) {
         // The vmx is registered as a location on the host chosen for its datastore, with a
         // throwaway cookie.
         LocationInfo location = addLocation(client, owner, randomUtil.randomString(), vimId, hostId, vmx, pathInfo);
         return client.sanitizeVmx(location.id, diskPaths);
      }
   }

   /**
    * The method sends the Data Mover a request to delete the progress files
    * of the provided replicated disks.
    *
    * @param vcId                 The VC that has the datastore of {@code pathInfo} mounted.
    * @param vimId                The vim that will be provided to the Data Mover.
    * @param pathInfo             The info in regards to the datastore which has the progress files.
    * @param replicatedDisksNames The names of the relevant replicated disks.
    * @return A list of {@link ApiTask}s tracking the requests that will delete the progress files.
    */
   public List<ApiTask<Void>> removeProgressFiles(String vcId, String vimId, PathInfo pathInfo,
                                                  Set<String> replicatedDisksNames) {
      String host = selectHostForAccessToDatastore(vcId, pathInfo.datastore.moId);
      List<ApiTask<Void>> tasks = new ArrayList<>(replicatedDisksNames.size());
      try(DataMoverClient client = dataMoverConnector.acquire()) {
         replicatedDisksNames.forEach(name -> {
            // The owner here is the current principal, not an owner argument as in the other
            // methods.
            LocationInfo locationInfo = client.addLocation(new NewLocationRequest(
               securityHolder.getPrincipal(),
               randomUtil.randomString(),
               vimId,
               host,
               pathInfo.datastore.moId,
               datastoreHelper.getDatastorePath(pathInfo.datastore.name, pathInfo.path, name)));
            // Each disk name gets its own location and delete task. If one request fails, the
            // tasks already started stay running and the exception propagates.
            tasks.add(client.deleteProgressFile(locationInfo.id));
         });
      }
      return tasks;
   }

   /**
    * The method sends a cancel request for each of the provided tasks.
    *
    * @param tasksToCancel A list of ids of tasks to cancel.
    * @return A list of the cancelled tasks.
    */
   public List<ApiTask<?>> cancelTasks(List<UUID> tasksToCancel) {
      List<ApiTask<?>> cancelledTasks = new ArrayList<>();
      List<UUID> missingTasks = new ArrayList<>();
      try (DataMoverClient client = dataMoverConnector.acquire()) {
         for (UUID taskId : tasksToCancel) {
            try {
               // Only EntityNotFoundException is tolerated. Any other exception aborts the
               // remaining cancellations, and the tasks already cancelled are not returned.
               cancelledTasks.add(client.task.cancelTask(taskId));
            } catch (Exception ex) {
               if (ex instanceof EntityNotFoundException) {
                  missingTasks.add(taskId);
               } else {
                  throw ex;
               }
            }
         }
      }
      // Missing tasks are treated as success and only logged.
      if (!missingTasks.isEmpty()) {
         log.debug("Some Data Mover tasks were not found: {}", missingTasks);
      }
      return cancelledTasks;
   }

   // Uses the name of the last child disk, if any, as the disk name.
   protected DiskPathModificationInfo toDiskPathModificationInfo(DmReplicatedDiskInfo disk) {
      String diskName = disk.name;
      if (CollectionUtil.hasElements(disk.childDisks)) {
         diskName = disk.childDisks.get(disk.childDisks.size()-1).name;
      }
      return new DiskPathModificationInfo(disk.controllerKind, disk.busNumber, disk.unitNumber, diskName);
   }
}
