/*
 * Detaches every virtual disk from a VM. It opens a connection to the given VC, reads the VM's
 * hardware device list, and builds a reconfigure spec with a remove entry for each VirtualDisk. It
 * then submits the reconfigure and waits for the resulting VC task through the SuspendableJob
 * helper. Devices that are not disks are left unchanged.
 */
package com.vmware.h4.replicator.job;

import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.replication.SuspendableJob;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.VimFault;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UnregisterInventoryVmDisksJob extends SuspendableJob<Void> {

    private static final Logger log = LoggerFactory.getLogger(UnregisterInventoryVmDisksJob.class);


    protected final String vcId;

    protected final String vmId;

    @Autowired
    protected VcConnector vcConnector;

    @Autowired
    protected ExceptionConversionService exceptionConverter;

    public UnregisterInventoryVmDisksJob(String vcId, String vmId) {
        this.vcId = vcId;
        this.vmId = vmId;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        log.debug("Unregistering disks of vm {} from vc {}", vmId, vcId);
        // Try-with-resources closes the VC connection when execute exits, whether it returns or
        // throws.
        try (VcConnection vcConn = vcConnector.acquire(vcId)) {
            VirtualMachine vm = (VirtualMachine) vcConn.createStub(VirtualMachine.class, vmId);
            ConfigSpec reconfigSpec = new ConfigSpec();
            // For example, a VM with two disks and one network adapter yields two remove entries.
            // A VM with no disks yields an empty array, and the reconfigure is still submitted.
            VirtualDeviceSpec[] deleteDisks = Arrays.stream(vm.getConfig().getHardware().getDevice())
                    .filter(d -> d instanceof VirtualDisk)
                    .map(d -> new VirtualDeviceSpec(
                            VirtualDeviceSpec.Operation.remove, null, (VirtualDevice) d, null, null, null)
                    )
                    .toArray(VirtualDeviceSpec[]::new);
            reconfigSpec.setDeviceChange(deleteDisks);

            ManagedObjectReference reconfigureTask;
            try {
                reconfigureTask = vm.reconfigure(reconfigSpec);
            } catch (VimFault | ManagedObjectNotFound fault) {
                log.error("Unable to unregister vm disks.", fault);
                throw exceptionConverter.convert(fault);
            }

            // Waits for the reconfigure task with the value 99 and the connection settings. The
            // mapper discards the task result, so the job yields null.
            return waitForVcTaskAndResume(reconfigureTask, jobExecution, 99, vcConn.getSettings(), result -> null);
        }
    }

    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("unregisterInventoryVmDisks", "inventory", vmId);
    }
}
