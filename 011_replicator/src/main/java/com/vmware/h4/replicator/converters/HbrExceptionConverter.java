/*
 * Translates fault types raised by the hbr replica and vim bindings into the replicator's API
 * exceptions. Most faults map one to one onto a fixed exception. Three fault types carry a reason
 * code and go through a private helper that switches on it. Each helper falls back to
 * GenericServerException for any reason it does not list. Every exception a helper returns is a
 * GenericServerException subtype, as the helpers' return type requires.
 */
package com.vmware.h4.replicator.converters;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.error.converters.ExceptionConverter;
import com.vmware.h4.replicator.api.exceptions.ArchiveAlreadyConfigured;
import com.vmware.h4.replicator.api.exceptions.DatastoreFault;
import com.vmware.h4.replicator.api.exceptions.FailedToCreateDisksException;
import com.vmware.h4.replicator.api.exceptions.FileNotFound;
import com.vmware.h4.replicator.api.exceptions.GroupHasImageException;
import com.vmware.h4.replicator.api.exceptions.IncompatibleHardwareVersion;
import com.vmware.h4.replicator.api.exceptions.InstanceHasImageException;
import com.vmware.h4.replicator.api.exceptions.InvalidRetentionPolicy;
import com.vmware.h4.replicator.api.exceptions.InvalidRpo;
import com.vmware.h4.replicator.api.exceptions.InvalidVmStateException;
import com.vmware.h4.replicator.api.exceptions.NoInstancesAvailable;
import com.vmware.h4.replicator.api.exceptions.OfflineReplicatingException;
import com.vmware.h4.replicator.api.exceptions.ReplicationAlreadyEnabledException;
import com.vmware.h4.replicator.api.exceptions.ReplicationNotConfiguredException;
import com.vmware.vim.binding.hbr.replica.fault.ArchivalAlreadyConfigured;
import com.vmware.vim.binding.hbr.replica.fault.GroupHasImage;
import com.vmware.vim.binding.hbr.replica.fault.HbrDiskAlreadyExists;
import com.vmware.vim.binding.hbr.replica.fault.InstanceHasImage;
import com.vmware.vim.binding.hbr.replica.fault.InstanceNotFound;
import com.vmware.vim.binding.hbr.replica.fault.InvalidGroupSpec;
import com.vmware.vim.binding.hbr.replica.fault.InvalidHbrDiskSpec;
import com.vmware.vim.binding.hbr.replica.fault.InvalidVirtualMachineSpec;
import com.vmware.vim.binding.hbr.replica.fault.NoInstances;
import com.vmware.vim.binding.hbr.replica.fault.StorageFault;
import com.vmware.vim.binding.hbr.replica.fault.StorageNotFound;
import com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault;
import com.vmware.vim.binding.vim.fault.ReplicationVmFault;
import com.vmware.vim.binding.vmodl.fault.NotSupported;

import java.util.Arrays;
import java.util.List;

public class HbrExceptionConverter {

   /**
    * Each entry maps an hbr or vim fault type to the API exception sent to callers.
    */
   public static final List<ExceptionConverter> HBR_CONVERTERS = Arrays.asList(
         ExceptionConverter.converter(ReplicationVmConfigFault.class, e -> convertReplicationVmConfigFault(e)),
         ExceptionConverter.converter(InvalidGroupSpec.class, e -> convertInvalidGroupSpec(e)),
         ExceptionConverter.converter(ReplicationVmFault.class, e -> convertReplicationVmFault(e)),
         ExceptionConverter.converter(InvalidVirtualMachineSpec.class, e -> new GenericServerException()),
         ExceptionConverter.converter(NoInstances.class, e -> new NoInstancesAvailable()),
         ExceptionConverter.converter(InstanceHasImage.class, e -> new InstanceHasImageException()),
         ExceptionConverter.converter(InvalidHbrDiskSpec.class, e -> new FailedToCreateDisksException()),
         ExceptionConverter.converter(HbrDiskAlreadyExists.class, e -> new FailedToCreateDisksException()),
         ExceptionConverter.converter(GroupHasImage.class, e -> new GroupHasImageException()),
         ExceptionConverter.converter(InstanceNotFound.class, e -> new com.vmware.h4.replicator.api.exceptions.InstanceNotFound(e.getInstanceId())),
         ExceptionConverter.converter(ArchivalAlreadyConfigured.class, e -> new ArchiveAlreadyConfigured()),
         ExceptionConverter.converter(NotSupported.class, e -> new com.vmware.h4.exceptions.common.UnsupportedOperationException()),
         ExceptionConverter.converter(StorageNotFound.class, e -> new FileNotFound()),
         ExceptionConverter.converter(StorageFault.class, e -> new DatastoreFault())
   );

   private static GenericServerException convertReplicationVmConfigFault(ReplicationVmConfigFault fault) {
      // The fault stores its reason as a string. Enum valueOf throws IllegalArgumentException if
      // the string names no ReasonForFault constant, and NullPointerException if it is null, so
      // such a fault escapes instead of reaching the default branch.
      ReplicationVmConfigFault.ReasonForFault reason = ReplicationVmConfigFault.ReasonForFault.valueOf(fault.getReason());
      switch (reason) {
         case replicationNotEnabled:
            return new ReplicationNotConfiguredException();
         case incompatibleHwVersion:
            return new IncompatibleHardwareVersion();
         case outOfBoundsRpoValue:
            return new InvalidRpo();
         case replicationAlreadyEnabled:
            return new ReplicationAlreadyEnabledException();
         // Reached only by a valid constant that is not listed above.
         default:
            return new GenericServerException();
      }
   }

   private static GenericServerException convertReplicationVmFault(ReplicationVmFault fault) {
      // Uses the same string-to-enum conversion as the config fault, with the same exceptions for
      // an unknown or null reason.
      ReplicationVmFault.ReasonForFault reason = ReplicationVmFault.ReasonForFault.valueOf(fault.getReason());
      switch (reason) {
         case notConfigured:
            return new ReplicationNotConfiguredException();
         case offlineReplicating:
            return new OfflineReplicatingException();
         case invalidState:
            return new InvalidVmStateException();
         default:
            return new GenericServerException();
      }
   }

   /**
    * Unlike the other two faults, this one returns its reason already as an enum, so no parsing is
    * needed; a null reason makes the switch throw NullPointerException.
    */
   private static GenericServerException convertInvalidGroupSpec(InvalidGroupSpec fault) {
      InvalidGroupSpec.Reason reason = fault.getReason();
      switch (reason) {
         case invalidRpo:
            return new InvalidRpo();
         case invalidRetentionPolicy:
            return new InvalidRetentionPolicy();
         // Any other Reason constant yields the generic server exception.
         default:
            return new GenericServerException();
      }
   }
}
