/*
 * Reads and rewrites the network connection section of vCloud VMs and vApp templates. The read
 * methods pull the NetworkConnectionSectionType through VcloudClientUtil.getSection and return
 * either the primary NIC index or one VmNicDescriptor per connection. The two updateVmNics
 * overloads build an edited section with a createVmNetworkConnectionSection helper, send it with a
 * client from VcloudConnector and return the resulting task's ID. Each NIC edited on those write
 * paths goes through fixIpAddressAllocationMode as its last step, so the allocation mode matches
 * whether a network is set.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.model.replication.vm.VmNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNicDescriptor;
import com.vmware.h4.cloud.api.model.replication.vm.VmNicSettings;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.vcloud.api.rest.schema_v1_5.NetworkConnectionSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.NetworkConnectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppTemplateType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;
import com.vmware.vcloud.client.VcloudClient;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmNetworkManagementService {

    private static final Logger log = LoggerFactory.getLogger(VmNetworkManagementService.class);
    /**
     * Network name written for NICs that have no network. fixIpAddressAllocationMode compares it
     * ignoring case and then forces the allocation mode to NONE.
     */
    public static final String NO_NETWORK_NAME = "NONE";

    @Autowired
    private VcloudConnector vcloudConnector;

    /**
     * The VM and template overloads only extract the section and delegate, so both get the null
     * handling of the section-taking overload.
     */
    public Integer getVmPrimaryNicIndex(VmType vm) {
        NetworkConnectionSectionType vmNetworkConnectionSection = VcloudClientUtil.getSection(vm, NetworkConnectionSectionType.class);
        return getVmPrimaryNicIndex(vmNetworkConnectionSection);
    }

    public Integer getVmPrimaryNicIndex(VAppTemplateType templateType) {
        NetworkConnectionSectionType vmNetworkConnectionSection = VcloudClientUtil.getSection(templateType, NetworkConnectionSectionType.class);
        return getVmPrimaryNicIndex(vmNetworkConnectionSection);
    }

    /**
     * Returns null when the source has no network connection section, so callers must handle null
     * as well as an index.
     */
    public Integer getVmPrimaryNicIndex(NetworkConnectionSectionType vmNetworkConnectionSection) {
        if (vmNetworkConnectionSection == null) {
            return null;
        }

        return vmNetworkConnectionSection.getPrimaryNetworkConnectionIndex();
    }

    public List<VmNicDescriptor> getVmNics(VmType vm) {
        NetworkConnectionSectionType vmNetworkConnectionSection = VcloudClientUtil.getSection(vm, NetworkConnectionSectionType.class);
        return getVmNics(vmNetworkConnectionSection);
    }

    public List<VmNicDescriptor> getVmNics(VAppTemplateType vm) {
        NetworkConnectionSectionType vmNetworkConnectionSection = VcloudClientUtil.getSection(vm, NetworkConnectionSectionType.class);
        return getVmNics(vmNetworkConnectionSection);
    }

    /**
     * A missing section gives null, not an empty list. The descriptors keep the order of the
     * section's connection list.
     */
    public List<VmNicDescriptor> getVmNics(NetworkConnectionSectionType vmNetworkConnectionSection) {
        if (vmNetworkConnectionSection == null) {
            return null;
        }

        return vmNetworkConnectionSection.getNetworkConnection()
                .stream()
                .map(vmNetworkConnection -> toVmNicDescriptor(vmNetworkConnection))
                .collect(Collectors.toList());
    }

    /**
     * Connect or disconnect all VM NICs to/from a vAPP network
     *
     * @param vAppNetworkName is a vAPP network name to move all VM NICs to
     * @param connectNic      connect or disconnect
     * @return update task ID
     */
    public String updateVmNics(VmType vm, String vAppNetworkName, boolean connectNic) {
        log.info("Connecting vm {} to {}", vm.getId(), vAppNetworkName);

        // A null section means the VM has no network connection section. In that case no request
        // is sent and null is returned instead of a task ID.
        NetworkConnectionSectionType networkConnectionSection = createVmNetworkConnectionSection(vm, vAppNetworkName, connectNic);
        if (networkConnectionSection == null) {
            return null;
        }

        // try-with-resources closes the acquired client after the single update call. The ID
        // returned is that of the vCloud task created for the update.
        try (VcloudClient client = vcloudConnector.acquire()) {
            TaskType updateVmNetworkConnectionTask = client._updateVmNetworkConnectionSection(vm.getId(), networkConnectionSection);
            return updateVmNetworkConnectionTask.getId();
        }
    }


    /**
     * Update VM NIC settings
     *
     * @param vmNetworkSettings describes new NIC settings. Only specified settings will be applied (nulls will be ignored)
     * @return update task ID
     */
    public String updateVmNics(VmType vm, VmNetworkSettings vmNetworkSettings) {
        log.info("Updating vm nic {}", vm.getId());

        // Same flow as the overload above. Null here also means the VM had no section to edit.
        NetworkConnectionSectionType networkConnectionSection = createVmNetworkConnectionSection(vm, vmNetworkSettings);
        if (networkConnectionSection == null) {
            return null;
        }

        try (VcloudClient client = vcloudConnector.acquire()) {
            TaskType updateVmNetworkConnectionTask = client._updateVmNetworkConnectionSection(vm.getId(), networkConnectionSection);
            return updateVmNetworkConnectionTask.getId();
        }
    }

    /**
     * This method converts a vm nic into a short format
     *
     * @param vmNetworkConnection   is a NIC description
     */
    static VmNicDescriptor toVmNicDescriptor(NetworkConnectionType vmNetworkConnection) {
        // Copies nine fields positionally, so the argument order must match the VmNicDescriptor
        // constructor.
        VmNicDescriptor vmNicDescriptor = new VmNicDescriptor(vmNetworkConnection.getNetworkConnectionIndex(),
                vmNetworkConnection.getIpAddress(),
                vmNetworkConnection.getExternalIpAddress(),
                vmNetworkConnection.isIsConnected(),
                vmNetworkConnection.getMACAddress(),
                vmNetworkConnection.getIpAddressAllocationMode(),
                vmNetworkConnection.getNetworkAdapterType(),
                vmNetworkConnection.isNeedsCustomization(),
                vmNetworkConnection.getNetwork());

        return vmNicDescriptor;
    }

    /**
     * Reconnects all VM NICs to a vAPP network
     */
    static NetworkConnectionSectionType createVmNetworkConnectionSection(VmType vm, String vAppNetworkName, boolean connectNic) {
        // Every NIC gets the same network and connect flag, and then its allocation mode is
        // adjusted. For example, with "net1" a NIC in mode NONE becomes DHCP; with "none" (any
        // case) every NIC becomes NONE.
        NetworkConnectionSectionType networkConnectionSection = VcloudClientUtil.getSection(vm, NetworkConnectionSectionType.class);
        if (networkConnectionSection == null) {
            return null;
        }

        for (NetworkConnectionType vmNic : networkConnectionSection.getNetworkConnection()) {
            vmNic.setNetwork(vAppNetworkName);
            vmNic.setIsConnected(connectNic);
            fixIpAddressAllocationMode(vmNic);
        }

        return networkConnectionSection;
    }

    /**
     * Applies the given NIC settings; NICs without settings are disconnected from any network
     */
    static NetworkConnectionSectionType createVmNetworkConnectionSection(VmType vm, VmNetworkSettings vmNetworkSettings) {
        // Edits the section object returned by getSection and returns it, or returns null if the
        // VM has none.
        NetworkConnectionSectionType networkConnectionSection = VcloudClientUtil.getSection(vm, NetworkConnectionSectionType.class);
        if (networkConnectionSection == null) {
            return null;
        }

        // Keys the settings by nicIndex. Collectors.toMap throws IllegalStateException if two
        // settings share an index, and settings whose index matches no NIC are never applied.
        Map<Integer, VmNicSettings> nicIndexToNicSettings = vmNetworkSettings.nics.stream().collect(Collectors.toMap(nic -> nic.nicIndex, Function.identity()));
        for (NetworkConnectionType vmNic : networkConnectionSection.getNetworkConnection()) {
            // Example: for NICs 0, 1 and 2 with settings for 0 and 2, NIC 1 falls into the else
            // branch. It becomes disconnected, with network NONE and mode NONE.
            VmNicSettings vmNicSettings = nicIndexToNicSettings.get(vmNic.getNetworkConnectionIndex());
            if (vmNicSettings != null) {
                updateVmNic(vmNic, vmNicSettings);
            } else {
                // disable nic by default
                vmNic.setIsConnected(false);
                // Uses the sentinel rather than null, so the later fixIpAddressAllocationMode
                // keeps the mode NONE instead of skipping the NIC.
                vmNic.setNetwork(NO_NETWORK_NAME);
                vmNic.setIpAddressAllocationMode(VmNicSettings.IpAddressAllocationMode.NONE.name());
            }

            // overwrite allocation mode if network == NO_NETWORK_NAME
            fixIpAddressAllocationMode(vmNic);
        }

        // primaryNicIndex is written as given, even null, and is not checked against the NIC
        // indexes present.
        networkConnectionSection.setPrimaryNetworkConnectionIndex(vmNetworkSettings.primaryNicIndex);

        return networkConnectionSection;
    }

    /**
     * Applies a partial update: each null field leaves the NIC's current value. The allocation
     * mode set here can still be replaced by fixIpAddressAllocationMode afterwards.
     */
    private static void updateVmNic(NetworkConnectionType vmNic, VmNicSettings vmNicSettings) {
        if (vmNicSettings.isConnected != null) {
            vmNic.setIsConnected(vmNicSettings.isConnected);
        }
        // resetMacAddress takes precedence. When it is set, the MAC is set to null and any
        // macAddress in the settings is ignored.
        if (vmNicSettings.resetMacAddress) {
            vmNic.setMACAddress(null);
        } else if (vmNicSettings.macAddress != null) {
            vmNic.setMACAddress(vmNicSettings.macAddress);
        }
        if (vmNicSettings.network != null) {
            // An empty string means "no network" and is stored as NO_NETWORK_NAME, which later
            // forces the mode to NONE.
            if (vmNicSettings.network.isEmpty()) {
                vmNic.setNetwork(NO_NETWORK_NAME);
            } else {
                vmNic.setNetwork(vmNicSettings.network);
            }
        }
        // The enum is stored by its name, the same string form that fixIpAddressAllocationMode
        // compares against.
        if (vmNicSettings.ipAddressAllocationMode != null) {
            vmNic.setIpAddressAllocationMode(vmNicSettings.ipAddressAllocationMode.name());
        }
        if (vmNicSettings.ipAddress != null) {
            vmNic.setIpAddress(vmNicSettings.ipAddress);
        }
        if (vmNicSettings.externalIpAddress != null) {
            vmNic.setExternalIpAddress(vmNicSettings.externalIpAddress);
        }
        if (vmNicSettings.networkAdapterType != null) {
            vmNic.setNetworkAdapterType(vmNicSettings.networkAdapterType);
        }
        if (vmNicSettings.needsCustomization != null) {
            vmNic.setNeedsCustomization(vmNicSettings.needsCustomization);
        }
    }

    /**
     * Rules: a null network leaves the NIC untouched, and NO_NETWORK_NAME forces NONE. Any other
     * network turns a null or NONE mode into DHCP and keeps every other mode, so STATIC on "net1"
     * stays STATIC.
     */
    private static void fixIpAddressAllocationMode(NetworkConnectionType vmNic) {
        if (vmNic.getNetwork() != null) { // if network name is null - leave it as is
            if (!vmNic.getNetwork().equalsIgnoreCase(NO_NETWORK_NAME)) {
                // switch missing and NONE allocation mode to DHCP
                if (vmNic.getIpAddressAllocationMode() == null
                        || vmNic.getIpAddressAllocationMode().equals(VmNicSettings.IpAddressAllocationMode.NONE.name())) {
                    vmNic.setIpAddressAllocationMode(VmNicSettings.IpAddressAllocationMode.DHCP.name());
                }
            } else {
                // Overrides any mode already on the NIC, including one just applied from the
                // caller's settings.
                vmNic.setIpAddressAllocationMode(VmNicSettings.IpAddressAllocationMode.NONE.name());
            }
        }
    }
}
