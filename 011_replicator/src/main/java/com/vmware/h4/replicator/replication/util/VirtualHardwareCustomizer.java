/*
 * Reconfigures a virtual machine's CPU count, cores per socket and memory through a vCenter
 * monitoring connection, and can also switch every Ethernet card to an assigned, cleared MAC
 * address. It builds one ConfigSpec, submits it as a reconfigure task and blocks on the task
 * helper until the task ends. Any failure, including the one raised from the task callback, leaves
 * as a VirtualHardwareCustomizationException for the VM.
 */
package com.vmware.h4.replicator.replication.util;

import com.vmware.h4.replicator.api.exceptions.VirtualHardwareCustomizationException;
import com.vmware.h4.replicator.util.MonitorBackedTaskHelper;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VirtualHardwareCustomizer {
    private static final Logger log = LoggerFactory.getLogger(VirtualHardwareCustomizer.class);

    @Autowired
    protected VcConnector vcConnector;

    @Autowired
    protected MonitorBackedTaskHelper taskHelper;

    public void customizeHw(String vmId, UUID managerId, String vcId, Integer cpus, Integer numCoresPerSocket, Long memory, boolean generateMACAddresses) {
        // The try-with-resources closes the connection whether the reconfigure succeeds or throws.
        try(VcConnection vcConn = vcConnector.acquireMonitoringConnection(managerId, vcId)) {
            VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmId);
            ConfigSpec spec = new ConfigSpec();
            // The three values are copied into the spec as given, with no validation or defaulting
            // here.
            spec.setNumCPUs(cpus);
            spec.setNumCoresPerSocket(numCoresPerSocket);
            spec.setMemoryMB(memory);

            if (generateMACAddresses) {
                // Reads the VM's current device list from the server, so the cards edited below
                // are the ones it reported.
                List<VirtualDevice> devices = Arrays.asList(vm.getConfig().getHardware().getDevice());
                List<VirtualDeviceSpec> networkDevicesChanges = devices.stream()
                        .filter(d -> d instanceof VirtualEthernetCard)
                        .map(d -> (VirtualEthernetCard)d)
                        .map(d -> { d.setAddressType("Assigned"); d.setMacAddress(null); return d; })
                        .map(d -> new VirtualDeviceSpec(VirtualDeviceSpec.Operation.edit, null, d, null, null, null))
                        .collect(Collectors.toList());
                spec.setDeviceChange(networkDevicesChanges.toArray(new VirtualDeviceSpec[0]));
            }

            ManagedObjectReference reconfigTask = vm.reconfigure(spec);
            // will throw VirtualHardwareCustomizationException
            taskHelper.awaitSuccess(reconfigTask, vcConn.getSettings(), e -> {
                throw new VirtualHardwareCustomizationException(vmId, e);
            });
        }
        catch(Exception e) {
            // This catches everything, including the exception thrown by the task callback, so
            // that exception is logged and wrapped a second time.
            log.error("Could not alter recovered vm {} hw. {} ", vmId, e.getMessage(), e);
            throw new VirtualHardwareCustomizationException(vmId, e);
        }
    }
}
