/*
 * Removes a VM from the given VC's inventory with a single unregister call on a stub for vmId. The
 * connection is closed when the try block exits. Unlike the disk job, no VC task is awaited; the
 * job returns null once the call returns.
 */
package com.vmware.h4.replicator.job;

import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.replication.SuspendableJob;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.VimFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vlsi.client.vc.VcConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UnregisterInventoryVmJob extends SuspendableJob<Void> {

    private static final Logger log = LoggerFactory.getLogger(UnregisterInventoryVmJob.class);


    protected final String vcId;

    protected final String vmId;

    @Autowired
    protected VcConnector vcConnector;

    @Autowired
    protected ExceptionConversionService exceptionConverter;

    public UnregisterInventoryVmJob(String vcId, String vmId) {
        this.vcId = vcId;
        this.vmId = vmId;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        log.debug("Unregistering vm {} from vc {}", vmId, vcId);
        try (VcConnection vcConn = vcConnector.acquire(vcId)) {
            VirtualMachine vm = (VirtualMachine) vcConn.createStub(VirtualMachine.class, vmId);
            // VimFault and ManagedObjectNotFound are logged and then rethrown in the form produced
            // by ExceptionConversionService. Other exceptions propagate unchanged.
            try {
                vm.unregister();
            } catch (VimFault | ManagedObjectNotFound fault) {
                log.error("Unable to unregister vm.", fault);
                throw exceptionConverter.convert(fault);
            }
        }
        return null;
    }

    public WorkflowInfo getWorkflowInfo() {
        // Both inventory jobs use the VM id as the workflow resource, with a different workflow
        // name.
        return new WorkflowInfo("unregisterInventoryVm", "inventory", vmId);
    }
}
