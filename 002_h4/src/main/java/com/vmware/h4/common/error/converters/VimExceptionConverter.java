/*
 * Maps vSphere VIM and VMODL faults, plus the VLSI invalid-login exception, to h4 API exceptions.
 * Most entries build exceptions with no arguments. A few carry details over: ResourceNotAvailable
 * passes the resource type name, container type name and container name, and NoDiskSpace passes
 * its datastore. InvalidPowerState goes through the private convert helper, which passes both
 * power states.
 */
package com.vmware.h4.common.error.converters;

import static com.vmware.h4.common.error.converters.ExceptionConverter.converter;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.exceptions.common.HostNotConnectedException;
import com.vmware.h4.exceptions.common.InsufficientDatastoreSpaceException;
import com.vmware.h4.exceptions.common.NoPermissionsVcUserException;
import com.vmware.h4.exceptions.common.NotFoundException;
import com.vmware.h4.replicator.api.exceptions.DatastoreFault;
import com.vmware.h4.replicator.api.exceptions.InvalidVcAuthenticationException;
import com.vmware.h4.replicator.api.exceptions.vim.InvalidVmPowerStateFault;
import com.vmware.h4.replicator.api.exceptions.vim.ResourceUnavailableException;
import com.vmware.h4.replicator.api.exceptions.vim.TaskInProgressFault;
import com.vmware.h4.replicator.api.exceptions.vim.VimTaskCancelledFault;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.NoDiskSpace;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.ResourceNotAvailable;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vmodl.fault.HostNotConnected;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;
import com.vmware.vlsi.client.exception.InvalidVcLoginException;

import java.util.Arrays;
import java.util.List;

public class VimExceptionConverter {

   /**
    * The ResourceNotAvailable entry calls getName() on both getType() and getContainerType(). A
    * fault missing either value therefore throws NullPointerException during conversion instead of
    * yielding a result.
    */
   public static final List<ExceptionConverter> VIM_CONVERTERS = Arrays.asList(
      converter(TaskInProgress.class, e -> new TaskInProgressFault()),
      converter(InvalidPowerState.class, VimExceptionConverter::convert),
      converter(InvalidDatastore.class, e -> new DatastoreFault()),
      converter(ManagedObjectNotFound.class, e -> new NotFoundException()),
      converter(RequestCanceled.class, e -> new VimTaskCancelledFault()),
      converter(InvalidVcLoginException.class, e -> new InvalidVcAuthenticationException()),
      converter(NoPermission.class, e -> new NoPermissionsVcUserException()),
      converter(ResourceNotAvailable.class, e -> new ResourceUnavailableException(e.getType().getName(),
                                                                                 e.getContainerType().getName(),
                                                                                 e.getContainerName())),
      converter(NoDiskSpace.class, e -> new InsufficientDatastoreSpaceException(e.getDatastore())),
      converter(HostNotConnected.class, e -> new HostNotConnectedException())
   );

   /**
    * A named method rather than an inline lambda. It passes the existing and requested states to
    * InvalidVmPowerStateFault as their toString() forms; both states must be non-null, because
    * each is dereferenced.
    */
   private static GenericServerException convert(final InvalidPowerState e) {
      return new InvalidVmPowerStateFault(e.getExistingState().toString(), e.getRequestedState().toString());
   }

}
