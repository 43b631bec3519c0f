/*
 * Creates, deletes and re-identifies replica placeholder disks through the vCenter
 * VirtualDiskManager, and builds the storage-policy spec attached to new disks. Each operation
 * acquires a vCenter connection by id, or takes one from the caller, and submits a disk task. It
 * then blocks on taskHelper.awaitSuccess, whose error callback decides which exception is thrown
 * or whether the failure is ignored. makeDisk ties the pieces together: it checks capacity, gets a
 * profile spec from getProfileSpec, turns the CryptoKey into an encrypt spec, creates the disk and
 * then optionally sets its UUID. Checked vSphere faults and interruption are turned into the
 * replicator's own placeholder-disk exceptions.
 */
package com.vmware.h4.replicator.replication.util;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.model.DatastoreInfo;
import com.vmware.h4.exceptions.common.StorageProfileNotFoundException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.replicator.api.exceptions.FailedToCreateReplicaPlaceholderDiskException;
import com.vmware.h4.replicator.api.exceptions.FailedToRemoveReplicaPlaceholderDiskException;
import com.vmware.h4.replicator.api.exceptions.FailedToRetrieveStorageProfileDataException;
import com.vmware.h4.replicator.api.inventory.CryptoKey;
import com.vmware.h4.replicator.util.DatastoreHelper;
import com.vmware.h4.replicator.util.MonitorBackedTaskHelper;
import com.vmware.h4.replicator.util.VirtualDiskHelper;
import com.vmware.h4.replicator.vc.PbmService;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.VirtualDiskManager;
import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vim.encryption.CryptoSpecEncrypt;
import com.vmware.vim.binding.vim.encryption.KeyProviderId;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.FileNotFound;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.fault.InvalidDiskFormat;
import com.vmware.vim.binding.vim.version.version9;
import com.vmware.vim.binding.vim.vm.DefaultProfileSpec;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileRawData;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DiskHelper {
   private static final Logger log = LoggerFactory.getLogger(DiskHelper.class);

   /**
    * Defaults to true; when false, getProfileSpec returns a DefaultProfileSpec before opening any
    * connection or querying policy data.
    */
   @Value("${replica.disk.storage.profile.enabled:true}")
   protected boolean setReplicaDiskStorageProfile;

   @Autowired
   protected VcConnector vcConnector;
   @Autowired
   protected MonitorBackedTaskHelper taskHelper;
   @Autowired
   protected DatastoreHelper datastoreHelper;
   @Autowired
   protected VirtualDiskHelper virtualDiskHelper;
   @Autowired
   protected PbmService pbmService;
   @Autowired
   protected ExceptionConversionService exceptionConversionService;


   /**
    * Creates a child disk on top of an existing parent. progressHandler receives progress values
    * while the task runs.
    */
   public void makeChildDisk(
            String vcId,
            ManagedObjectReference dcMoRef,
            String parentDiskPath,
            String childDiskPath,
            Consumer<Integer> progressHandler) {
      log.debug("Creating placeholder child disk on path {} with parent {}", childDiskPath, parentDiskPath);

      try (VcConnection vcConn = vcConnector.acquireLatest(vcId)) {
         VirtualDiskManager dm = vcConn.createStub(
            VirtualDiskManager.class, vcConn.getContent().virtualDiskManager);

         // The same datacenter reference is given for both child and parent, so both paths must
         // resolve in that datacenter.
         ManagedObjectReference task = dm.createChildDisk(childDiskPath, dcMoRef, parentDiskPath, dcMoRef, false);
         // The error callback always throws, so a failed task never reaches the success log below.
         taskHelper.awaitSuccess(task, vcConn.getSettings(), (error) -> {
            log.debug("Failed to create replica placeholder disk {}", childDiskPath, error);
            throw new FailedToCreateReplicaPlaceholderDiskException(childDiskPath);
         }, progressHandler);
         log.debug("Created placeholder disk {}", childDiskPath);

      } catch (InvalidDatastore | FileFault | InvalidDiskFormat | InterruptedException ex) {
         throw new FailedToCreateReplicaPlaceholderDiskException(childDiskPath);
      }

   }

   /**
    * Creates a new placeholder disk at dsPath with the given type, capacity in bytes, storage
    * profile and optional encryption key. If diskUuid is not blank, it then stamps that UUID on
    * the new disk.
    */
   public void makeDisk(
            JobExecution<?> jobExecution,
            String dsPath,
            ManagedObjectReference dcRef,
            String vcId,
            String diskUuid,
            String diskType,
            long capacity,
            Consumer<Integer> progressHandler,
            String datastoreId,
            String storageProfileId,
            CryptoKey cryptoKey) {

      // The disk spec takes kilobytes, so capacity in bytes must be an exact multiple of 1024. For
      // example, 10485760 bytes becomes 10240 KB, while 1000 bytes is rejected as bad user input.
      if (capacity % 1024 != 0L) {
         throw new BadUserInput("diskSize", Long.toString(capacity));
      }

      log.debug("Creating placeholder disk {} on path {} with capacity {} and type {} with storage profile {}",
               diskUuid, dsPath, capacity, diskType, storageProfileId);

      try (VcConnection vcConn = vcConnector.acquireLatest(vcId)) {
         VirtualDiskManager dm = vcConn.createStub(
               VirtualDiskManager.class, vcConn.getContent().virtualDiskManager);

         VirtualDiskManager.FileBackedVirtualDiskSpec diskSpec = new VirtualDiskManager.FileBackedVirtualDiskSpec();
         diskSpec.setAdapterType(VirtualDiskManager.VirtualDiskAdapterType.lsiLogic.name());
         diskSpec.setDiskType(diskType);
         diskSpec.setCapacityKb(capacity / 1024L);
         // Passing Optional.empty() makes getProfileSpec use a plain acquire connection rather
         // than a monitoring connection.
         diskSpec.setProfile(new ProfileSpec[]{
               getProfileSpec(jobExecution, storageProfileId, Optional.empty(), vcId, datastoreId)});
         // A null CryptoKey gives a null crypto spec.
         diskSpec.setCrypto(toCryptoKeySpec(cryptoKey));

         try {
            ManagedObjectReference taskRef = dm.createVirtualDisk(dsPath, dcRef, diskSpec);
            jobExecution.touch();
            Object result = taskHelper.awaitSuccess(taskRef, vcConn.getSettings(), (error) -> {
               log.debug("Failed to create replica placeholder disk {}", dsPath, error);
               // The task error is converted by exceptionConversionService, with the
               // placeholder-disk exception given as the fallback.
               throw exceptionConversionService.convert(error, new FailedToCreateReplicaPlaceholderDiskException(dsPath));
            }, progressHandler);

            log.debug("Created placeholder disk {}", dsPath);

            // The UUID step runs only after the task succeeds. It reads the created disk's path
            // from the task result, which is cast to String.
            if (StringUtils.isNotBlank(diskUuid)) {
               String newDiskPath = (String)result;
               virtualDiskHelper.setDiskUuid(vcConn, newDiskPath, dcRef, diskUuid);
            }

         } catch (FileFault | InvalidDatastore | InterruptedException e) {
            throw new FailedToCreateReplicaPlaceholderDiskException(dsPath);
         }
      }
   }

   /**
    * Maps the key id and provider id onto a vSphere encrypt spec; returns null when there is no
    * key.
    */
   protected CryptoSpecEncrypt toCryptoKeySpec(CryptoKey cryptoKey) {
      if (cryptoKey == null) {
         return null;
      }

      CryptoKeyId cryptoKeyId = new CryptoKeyId(cryptoKey.keyId, new KeyProviderId(cryptoKey.providerId));
      return new CryptoSpecEncrypt(cryptoKeyId);
   }

   /**
    * Picks the profile spec in order. Assignment disabled gives a default spec, and a version9 API
    * connection gives an empty ProfileSpec. Otherwise a blank storageProfileId is replaced by the
    * PBM default for the datastore. A missing or unreadable profile falls back to a default spec.
    * If the id is still null, the result is a default spec too. Otherwise a defined spec carries
    * the id and, when found, the raw policy.
    */
   public ProfileSpec getProfileSpec(JobExecution<?> jobExecution, String storageProfileId,
                                     Optional<UUID> managerId, String vcId, String datastoreId) {
      if (!setReplicaDiskStorageProfile) {
         log.warn("Storage profile assignment is disabled. Using default spec.");
         return new DefaultProfileSpec();
      }

      // A monitoring connection is used only when a managerId is supplied; the connection is
      // closed before the PBM queries below.
      try (VcConnection vcConnection = managerId.isPresent() ?
            vcConnector.acquireMonitoringConnection(managerId.get(), vcId) :
            vcConnector.acquire(vcId)) {
         if (version9.class.equals(vcConnector.getVersionClass(vcConnection.getApiVersion()))) {
            // An empty profile spec is used for the version9 API
            return new ProfileSpec();
         }
      }

      String pbmPolicy = null;
      try {
         // The default lookup and the raw-policy lookup each call jobExecution.touch() after a
         // remote call, as makeDisk does.
         if (StringUtils.isBlank(storageProfileId)) {
            log.debug("storageProfileId is null. Trying to find default.");
            storageProfileId = pbmService.getDefaultProfile(managerId, vcId, datastoreId);
            jobExecution.touch();
         }
         pbmPolicy = pbmService.getRawStoragePolicy(managerId, vcId, datastoreId, storageProfileId);
         jobExecution.touch();
      } catch (StorageProfileNotFoundException e) {
         log.error("Unable to find storage profile. Using default spec");
         return new DefaultProfileSpec();
      } catch (FailedToRetrieveStorageProfileDataException e) {
         log.error("Unable to read storage profile. Using default spec");
         return new DefaultProfileSpec();
      }

      // This is reached when the default-profile lookup returned null without throwing.
      if (storageProfileId == null) {
         log.error("No storage profile provided. Using default spec");
         return new DefaultProfileSpec();
      }

      ProfileRawData rawPolicy = null;
      // A missing raw policy still gives a DefinedProfileSpec, with null raw data and only the
      // profile id.
      if (pbmPolicy == null) {
         log.trace("Couldn't find raw policy data for profile {}", storageProfileId);
      } else {
         rawPolicy = new ProfileRawData("com.vmware.vim.sps", pbmPolicy);
         log.debug("Found profile {}, setting raw policy {}", storageProfileId, pbmPolicy);
      }

      return new DefinedProfileSpec(storageProfileId, null,
            rawPolicy,
            null);
   }


   /**
    * Deletes a disk through the caller's connection, which is not closed here. The name is built
    * in the bracketed datastore form, e.g. dsName "ds1" and diskPath "vm/a.vmdk" give "[ds1]
    * vm/a.vmdk".
    */
   public void deleteDisk(
         VcConnection vcConn,
         String dsName,
         String diskPath,
         ManagedObjectReference dcRef) {
      VirtualDiskManager dm = vcConn.createStub(
            VirtualDiskManager.class, vcConn.getContent().virtualDiskManager);
      String diskName = "[" + dsName + "] " + diskPath;
      try {
         ManagedObjectReference taskRef = dm.deleteVirtualDisk(diskName, dcRef);
         taskHelper.awaitSuccess(taskRef, vcConn.getSettings(), (error) -> {
            // A FileNotFound task error is only logged, so deleting an already-absent disk counts
            // as success. Any other error throws.
            if (error instanceof FileNotFound) {
               log.warn("Disk {} was not found.", diskName);
               return;
            }
            log.debug("Failed to remove disk {}", diskPath, error);
            throw new FailedToRemoveReplicaPlaceholderDiskException(diskName);
         });
         log.debug("Deleted disk {} from {}", diskName, dcRef);

      } catch (InterruptedException | FileFault | InvalidDatastore e) {
         log.debug("Failed to remove disk {}", diskPath, e);
         throw new FailedToRemoveReplicaPlaceholderDiskException(diskName);
      }
   }

   /**
    * Best-effort delete that returns false instead of throwing on any exception, including failure
    * to look up the datastore.
    */
   public boolean tryDeleteDisk(VcConnection vcConn, String dsId, String dsPath) {
      try {
         // Resolves the datastore's name and datacenter, which deleteDisk needs to build the path
         // and locate the disk.
         DatastoreInfo datastore = new DatastoreInfo(vcConn, dsId, null);
         deleteDisk(vcConn, datastore.name, dsPath, datastore.dcRef);
         return true;
      } catch (Exception e) {
         log.warn("Could not remove disk {}", dsPath);
         return false;
      }
   }

   /**
    * Sets the UUID of an existing disk. The folder is passed through includeTrailingSlash before
    * the file name is appended, and the result is formatted in the bracketed datastore path form.
    */
   public void setDiskUuid(String vcId, DatastoreInfo datastoreInfo, String filename, UUID uuid) {
      try (VcConnection vcConn = vcConnector.acquire(vcId)) {
         virtualDiskHelper.setDiskUuid(vcConn,
               String.format("[%s] %s%s",
               datastoreInfo.name, datastoreHelper.includeTrailingSlash(datastoreInfo.folder), filename),
               datastoreInfo.dcRef, uuid.toString());
      }
   }
}
