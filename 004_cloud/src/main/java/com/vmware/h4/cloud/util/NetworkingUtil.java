/*
 * Maps a vApp's source networks to destination org VDC networks, merges stored default network
 * settings with user-entered overrides, and validates IP addresses and mappings for failover.
 * autoResolveMappings picks a destination for each source network, matching either the router
 * external IP or the IP scope gateways. The build methods turn persisted replication entities into
 * model defaults, then pass them to list-based overloads that merge by source network name (vApps)
 * or NIC index (VMs). validateNetworkSettings resolves the vApp mappings for each failover type
 * before checking each manual NIC address through VAppNetworkManagementService, while the range
 * checks use commons-net SubnetUtils. Apart from the logger there is no shared state, so the
 * methods can be called in any order.
 */
package com.vmware.h4.cloud.util;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.cloud.api.exceptions.IpAddressNotOnNetworkException;
import com.vmware.h4.cloud.api.model.NetworkInfo;
import com.vmware.h4.cloud.api.model.replication.VappDescriptor;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppReplicationNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNicDescriptor;
import com.vmware.h4.cloud.api.model.replication.vm.VmNicSettings;
import com.vmware.h4.cloud.api.model.vcloud.Subnet;
import com.vmware.h4.cloud.model.VAppNetworkDescriptorEntity;
import com.vmware.h4.cloud.model.VAppNetworkMappingEntity;
import com.vmware.h4.cloud.model.VAppNetworkSettingsEntity;
import com.vmware.h4.cloud.model.VAppReplicationEntity;
import com.vmware.h4.cloud.model.VappOrgVdcNetworkEntity;
import com.vmware.h4.cloud.model.VmNetworkSettingsEntity;
import com.vmware.h4.cloud.model.VmNicSettingsEntity;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.model.VmReplicationEntity;
import com.vmware.h4.cloud.service.VAppNetworkManagementService;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.va.exceptions.net.InvalidIpAddress;
import com.vmware.va.exceptions.net.InvalidNetworkMapping;
import com.vmware.vcloud.client.json.model.EdgeGatewaySubnet;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, and the only field is the logger, so nothing here carries state between
 * calls.
 */
public class NetworkingUtil {

    /**
     * Used only for the trace messages written while a single source network's mapping is
     * resolved.
     */
    private static final Logger log = LoggerFactory.getLogger(NetworkingUtil.class);

    /**
     * Returns one entry per source vApp network, keyed by its name, in descriptor order because of
     * the LinkedHashMap. The value is null when nothing can be resolved for that network. If two
     * networks share a name, the later result overwrites the earlier one but keeps the first one's
     * position.
     */
    public static Map<String, VAppNetworkSettings.OrgVdcNetwork> autoResolveMappings(VappDescriptor vAppDescriptor, List<NetworkInfo> destOrgVdcNetworks) {
        Map<String, VAppNetworkSettings.OrgVdcNetwork> result = new LinkedHashMap<>();

        ObjectUtil.firstNonNull(vAppDescriptor.networks, new ArrayList<VAppNetworkDescriptor>()).forEach((network) -> {
            result.put(network.name, autoResolveMapping(network, destOrgVdcNetworks));
        });

        return result;
    }

    /**
     * Returns null at once for a source network with no parentId. Otherwise a natRouted network is
     * matched by its router external IP, and every other fence mode is matched by gateway. In both
     * cases the first qualifying destination in list order wins, so the order of
     * destOrgVdcNetworks decides ties.
     */
    protected static VAppNetworkSettings.OrgVdcNetwork autoResolveMapping(VAppNetworkDescriptor sourceVAppNetwork, List<NetworkInfo> destOrgVdcNetworks) {
        log.trace("Resolving mapping for source network {}", sourceVAppNetwork);
        if (sourceVAppNetwork.parentId == null) {
            return null;
        }

        Optional<NetworkInfo> destOrgVdcNetworkRecord;
        // Gathered before the branch, although only the non-natRouted branch uses it. ipScopes
        // must therefore be non-null even for natRouted networks, or the stream call throws.
        Set<String> sourceNetworkGateways = sourceVAppNetwork.ipScopes.stream()
                .map(s -> s.gateway)
                .collect(Collectors.toSet());
        // An exact, case-sensitive comparison on fenceMode, and a null fenceMode throws here.
        if (sourceVAppNetwork.fenceMode.equals("natRouted")) {
            // We can only resolve an external network mapping for NATRouted source networks. All other modes require attaching to
            // the appropriate OrgVdcNetwork
            String sourceRouterExternalIp = (sourceVAppNetwork.routerExternalIp != null) ? sourceVAppNetwork.routerExternalIp : null;
            if (sourceRouterExternalIp != null) {
                destOrgVdcNetworkRecord = destOrgVdcNetworks.stream()
                    .filter(nw -> nw.backingNetworkType != null)
                    .filter(nw -> !nw.backingNetworkType.equals(NetworkInfo.BackingNetworkType.DV_PORTGROUP))
                    .filter(nw -> nw.subnets.stream()
                        .anyMatch(subnet -> validateIpAddressInScope(subnet, sourceRouterExternalIp)))
                    .findFirst();
            } else {
                // A natRouted network without an external IP never gets an automatic mapping.
                destOrgVdcNetworkRecord = Optional.empty();
            }
        } else {
            destOrgVdcNetworkRecord = destOrgVdcNetworks.stream()
                .filter((nw) -> {
                    return nw.subnets.stream().anyMatch((subnet) -> {
                        return sourceNetworkGateways.contains(subnet.gateway);
                    });
                }).findFirst();
        }

        VAppNetworkSettings.OrgVdcNetwork destOrgVdcNetwork = null;
        if (destOrgVdcNetworkRecord.isPresent()) {
            // The record's id is passed through VcdApiUtil.urn2id before it is stored, so the
            // mapping holds the converted form and not the raw URN.
            destOrgVdcNetwork = new VAppNetworkSettings.OrgVdcNetwork(VcdApiUtil.urn2id(destOrgVdcNetworkRecord.get().id), destOrgVdcNetworkRecord.get().name);
        }
        log.trace("Resolved mapping for source network {} -> {}", sourceVAppNetwork, destOrgVdcNetwork);

        return destOrgVdcNetwork;
    }


    /**
     * Whether a stored settings entity exists decides the resolution type. When it does, the
     * result is "EXPLICIT" and carries its org VDC networks and bulk-connect flag. When it does
     * not, the result is "AUTO" with a null network list and bulk connect false. The merged
     * mappings are included in both cases.
     */
    public static VAppNetworkSettings buildVAppNetworkSettings(VAppReplicationEntity replicationEntity, Optional<VAppNetworkSettingsEntity> networkEntity) {
        List<VAppNetworkSettings.VAppNetworkMapping> networkMappings = resolveNetworkMappings(replicationEntity, networkEntity);
        if (networkEntity.isPresent()) {
            return new VAppNetworkSettings(
                    networkMappings,
                    true,
                    networkEntity.get()
                            .getOrgVdcNetworks()
                            .stream()
                            .map(VappOrgVdcNetworkEntity::toOrgVdcNetwork)
                            .collect(Collectors.toList()),
                    networkEntity.get().isBulkConnectVmNics(),
                    "EXPLICIT"
            );
        } else {
            return new VAppNetworkSettings(
                    networkMappings,
                    true,
                    null,
                    false,
                    "AUTO"
            );
        }
    }

    /**
     * Defaults come from the replicated vApp descriptor: the parent becomes the source org VDC
     * network and the dest parent becomes the destination, each null when its id is null. User
     * mappings come from the settings entity and stay empty when no entity is given.
     */
    public static List<VAppNetworkSettings.VAppNetworkMapping> resolveNetworkMappings(VAppReplicationEntity replicationEntity,
                                                                                       Optional<VAppNetworkSettingsEntity> networkEntity) {
        List<VAppNetworkSettings.VAppNetworkMapping> defaultNetworkMappings =
                replicationEntity.getvAppDescriptorEntity().getNetworks().stream()
                        .map(entity ->
                                new VAppNetworkSettings.VAppNetworkMapping(
                                        entity.getName(),
                                        entity.getParentId() != null ? new VAppNetworkSettings.OrgVdcNetwork(entity.getParentId(), entity.getParentName()) : null,
                                        entity.getDestParentId() != null ? new VAppNetworkSettings.OrgVdcNetwork(entity.getDestParentId(), entity.getDestParentName()) : null
                                )
                        ).collect(Collectors.toList());

        List<VAppNetworkSettings.VAppNetworkMapping> userEnteredNetworkMappings = new ArrayList<>();
        if (networkEntity.isPresent()) {
            userEnteredNetworkMappings = networkEntity.get().getNetworkMappings()
                    .stream()
                    .map(VAppNetworkMappingEntity::toNetworkMapping)
                    .collect(Collectors.toList());
        }
        return resolveNetworkMappings(defaultNetworkMappings, userEnteredNetworkMappings);
    }

    /**
     * The result always holds exactly the default source networks, in default order. A user
     * mapping whose source name has no default is dropped. For example, defaults [web: src A, dest
     * B] and user [web: src X, dest C; db: dest D] give [web: src A, dest C]. Within either list,
     * a repeated source name keeps its last entry.
     */
    public static List<VAppNetworkSettings.VAppNetworkMapping> resolveNetworkMappings(
            List<VAppNetworkSettings.VAppNetworkMapping> defaultNetworkMappings,
            List<VAppNetworkSettings.VAppNetworkMapping> userEnteredNetworkMappings) {

        Map<String, VAppNetworkSettings.VAppNetworkMapping> defaultNetworkMappingsMap = new LinkedHashMap<>();
        defaultNetworkMappings.forEach(mapping -> defaultNetworkMappingsMap.put(mapping.sourceNetworkName, mapping));

        Map<String, VAppNetworkSettings.VAppNetworkMapping> userEnteredNetworkMappingsMap = new LinkedHashMap<>();
        userEnteredNetworkMappings.forEach(mapping -> userEnteredNetworkMappingsMap.put(mapping.sourceNetworkName, mapping));

        for (Map.Entry<String, VAppNetworkSettings.VAppNetworkMapping> defaultEntry : defaultNetworkMappingsMap.entrySet()) {
            String defaultSourceNetworkName = defaultEntry.getKey();
            if (userEnteredNetworkMappingsMap.containsKey(defaultSourceNetworkName)) {
                VAppNetworkSettings.VAppNetworkMapping defaultMapping = defaultEntry.getValue();
                VAppNetworkSettings.VAppNetworkMapping userEnteredMapping = userEnteredNetworkMappingsMap.get(defaultSourceNetworkName);
                // The source org VDC network is always taken from the default, so user input can
                // only change the destination side of a mapping.
                if (!Objects.equals(defaultMapping.sourceOrgVdcNetwork, userEnteredMapping.sourceOrgVdcNetwork)) {
                    userEnteredMapping = new VAppNetworkSettings.VAppNetworkMapping(
                            defaultSourceNetworkName,
                            defaultMapping.sourceOrgVdcNetwork,
                            userEnteredMapping.destinationOrgVdcNetwork
                    );
                }
                // Replacing the value of an entry during iteration is not a structural change, so
                // it is allowed while the entrySet is being walked.
                defaultEntry.setValue(userEnteredMapping);
            }
        }
        return new ArrayList<>(defaultNetworkMappingsMap.values());
    }

    /**
     * Default NICs come from the replicated VM and are tagged "SOURCE", while user NICs are tagged
     * "EXPLICIT". The whole result is tagged "EXPLICIT" only when stored settings exist and "AUTO"
     * otherwise. A null user value for the primary NIC, computer name or guest-customization flag
     * leaves the default in place.
     */
    public static VmNetworkSettings buildVmNetworkSettings(VmReplicationEntity replicationEntity,
                                                           Optional<VmNetworkSettingsEntity> networkEntity,
                                                           Optional<VmGuestCustomizationSettings> userEnteredGuestCustomization,
                                                           boolean isC2C) {
        List<VmNicSettings> defaultNicSettings = replicationEntity.getNics().stream()
                .map(entity ->
                        new VmNicSettings(
                                entity.getNicIndex(),
                                entity.isConnected(),
                                false,
                                entity.getNetwork(),
                                entity.getIpAddress(),
                                entity.getIpAddressAllocationMode() != null ? VmNicSettings.IpAddressAllocationMode.valueOf(entity.getIpAddressAllocationMode().toUpperCase()) : null,
                                null,
                                null,
                                null,
                                entity.getMacAddress(),
                                "SOURCE"
                        )
                ).collect(Collectors.toList());

        List<VmNicSettings> userEnteredNicSettings = new ArrayList<>();
        if (networkEntity.isPresent()) {
            userEnteredNicSettings = networkEntity.get().getNics().stream()
                    .map(VmNicSettingsEntity::toVmNicSettings)
                    .map(ns -> ns.withResolutionType("EXPLICIT"))
                    .collect(Collectors.toList());
        }

        // The default primary NIC index may itself be null. In that case it stays null unless the
        // user value is accepted below.
        Integer defaultPrimaryNicIndex = replicationEntity.getPrimaryNicIndex();
        Integer userEnteredPrimaryNicIndex = networkEntity.map(VmNetworkSettingsEntity::getPrimaryNicIndex).orElse(null);

        String defaultComputerName = null;
        if (replicationEntity.getVmGuestCustomizationSettings() != null) {
            defaultComputerName = replicationEntity.getVmGuestCustomizationSettings().getComputerName();
        }
        String userEnteredComputerName = userEnteredGuestCustomization.map(gc -> gc.computerName).orElse(null);

        Boolean defaultEnableGuestCustomization = null;
        if (replicationEntity.getVmGuestCustomizationSettings() != null) {
            defaultEnableGuestCustomization = replicationEntity.getVmGuestCustomizationSettings().getEnabled();
        }
        Boolean userEnteredEnableGuestCustomization = userEnteredGuestCustomization.map(gc -> gc.enabled).orElse(null);

        return buildVmNetworkSettings(
                defaultNicSettings,
                userEnteredNicSettings,
                defaultPrimaryNicIndex,
                userEnteredPrimaryNicIndex,
                defaultComputerName,
                userEnteredComputerName,
                defaultEnableGuestCustomization,
                userEnteredEnableGuestCustomization,
                isC2C
        ).withResolutionType(networkEntity.isPresent() ? "EXPLICIT" : "AUTO");

    }

    /**
     * Merges NICs by nicIndex. For C2C, only the default indices survive, and an override is taken
     * only when its network equals the default's. Otherwise user NICs replace matching indices and
     * can add new ones.
     */
    public static VmNetworkSettings buildVmNetworkSettings(
            List<VmNicSettings> defaultNicSettings,
            List<VmNicSettings> userEnteredNicSettings,
            Integer defaultPrimaryNicIndex,
            Integer userEnteredPrimaryNicIndex,
            String defaultComputerName,
            String userEnteredComputerName,
            Boolean defaultEnableGuestCustomization,
            Boolean userEnteredEnableGuestCustomization,
            boolean isC2C) {
        Map<Integer, VmNicSettings> defaultNicSettingsMap = new LinkedHashMap<>();
        // If two NICs share an index, the last one wins, and it keeps the first one's position in
        // the map.
        defaultNicSettings.forEach(nic -> defaultNicSettingsMap.put(nic.nicIndex, nic));

        Map<Integer, VmNicSettings> userEnteredNicSettingsMap = new LinkedHashMap<>();
        userEnteredNicSettings.forEach(nic -> userEnteredNicSettingsMap.put(nic.nicIndex, nic));

        // Example: defaults NIC0 on net A and NIC1 on net B; the user gives NIC0 on A, NIC1 on C
        // and primary 1. NIC0 takes the override, NIC1 stays on B, and the user primary is
        // cleared, so the default primary index remains.
        if (isC2C) {
            // Take a user override only when it keeps the source network; any mismatch drops the user primary NIC index
            for (Map.Entry<Integer, VmNicSettings> defaultEntry : defaultNicSettingsMap.entrySet()) {
                Integer defaultNicIndex = defaultEntry.getKey();
                VmNicSettings defaultNic = defaultEntry.getValue();
                if (userEnteredNicSettingsMap.containsKey(defaultNicIndex)) {
                    VmNicSettings overridenNic = userEnteredNicSettingsMap.get(defaultNicIndex);
                    if (Objects.equals(overridenNic.network, defaultNic.network)) {
                        defaultEntry.setValue(overridenNic);
                    } else {
                        userEnteredPrimaryNicIndex = null;
                    }
                } else {
                    // A default NIC with no user entry also cancels the user's primary index.
                    userEnteredPrimaryNicIndex = null;
                }
            }
            // The loop has already caught any missing index. So a size mismatch here means the
            // user entered indices that have no default NIC, which also cancels their primary
            // index.
            if (userEnteredNicSettingsMap.size() != defaultNicSettingsMap.size()) {
                userEnteredPrimaryNicIndex = null;
            }
        } else {
            // Without C2C, user NICs overwrite defaults at the same index. New indices are
            // appended after the defaults, in the order the user entered them.
            defaultNicSettingsMap.putAll(userEnteredNicSettingsMap);
        }

        if (userEnteredPrimaryNicIndex != null) {
            // For C2C, the chosen primary must be one of the surviving NIC indices. Without C2C,
            // any user index is accepted, even one that matches no NIC.
            if (!isC2C || defaultNicSettingsMap.containsKey(userEnteredPrimaryNicIndex)) {
                defaultPrimaryNicIndex = userEnteredPrimaryNicIndex;
            }
        }
        if (userEnteredComputerName != null) {
            defaultComputerName = userEnteredComputerName;
        }
        if (userEnteredEnableGuestCustomization != null) {
            defaultEnableGuestCustomization = userEnteredEnableGuestCustomization;
        }

        return new VmNetworkSettings(
                defaultPrimaryNicIndex,
                new ArrayList<>(defaultNicSettingsMap.values()),
                true,
                null
        );
    }


    /**
     * Mappings are resolved for both FAILOVER and FAILOVER_TEST, each using the first stored vApp
     * settings of that type, or only the defaults when none is stored. Each VM settings entity is
     * then checked against the mappings for its own type.
     */
    public static void validateNetworkSettings(VmReplicationEntity vmReplicationEntity, VAppReplicationEntity vAppReplicationEntity,
                                               List<NetworkInfo> destOrgVdcNetworks, String destVdcNetworkProviderType) {

        Map<VAppNetworkSettingsEntity.FailoverType, Map<String, VAppNetworkSettings.VAppNetworkMapping>> typeToNetworkMappingsMap = new HashMap<>();

        for (VAppNetworkSettingsEntity.FailoverType type : Arrays.asList(VAppNetworkSettingsEntity.FailoverType.FAILOVER,
                VAppNetworkSettingsEntity.FailoverType.FAILOVER_TEST)) {

            Optional<VAppNetworkSettingsEntity> vAppNetworkSettingsEntity = vAppReplicationEntity.getNetworkSettings().stream().
                    filter((settings) -> {
                        return settings.getType() == type;
                    }).findFirst();
            List<VAppNetworkSettings.VAppNetworkMapping> networkMappings = NetworkingUtil.resolveNetworkMappings(
                    vAppReplicationEntity,
                    vAppNetworkSettingsEntity
            );
            Map<String, VAppNetworkSettings.VAppNetworkMapping> networkMappingsMap =
                    networkMappings.stream().collect(Collectors.toMap(settings -> settings.sourceNetworkName, Function.identity()));
            typeToNetworkMappingsMap.put(type, networkMappingsMap);
        }

        Map<String, VAppNetworkDescriptor> sourceVappNetworksMap =
                vAppReplicationEntity.getvAppDescriptorEntity().getNetworks().stream()
                        .map(VAppNetworkDescriptorEntity::toNetworkDescriptor)
                        .collect(Collectors.toMap(network -> network.name, Function.identity()));

        Map<String, NetworkInfo> destOrgVdcNetworksMap =
                destOrgVdcNetworks.stream()
                        .collect(Collectors.toMap(network -> network.name, Function.identity()));

        for (VmNetworkSettingsEntity vmNetworkSettingsEntity : vmReplicationEntity.getNetworkSettings()) {

            // A VM settings type other than the two resolved above gets a null map here.
            Map<String, VAppNetworkSettings.VAppNetworkMapping> networkMappingsMap =
                    typeToNetworkMappingsMap.get(vmNetworkSettingsEntity.getType());

            validateVmNetworkSettings(
                    vmNetworkSettingsEntity,
                    networkMappingsMap,
                    sourceVappNetworksMap,
                    destOrgVdcNetworksMap,
                    destVdcNetworkProviderType
            );
        }
    }

    /**
     * Only NICs whose allocation mode is exactly the MANUAL constant's string are checked. Within
     * those, NICs with an empty IP, or a network that is empty or "none" in any case, are skipped.
     * Each remaining address is checked by VAppNetworkManagementService.validateNetworkIpScopes,
     * which receives all of the lookup maps.
     */
    public static void validateVmNetworkSettings(VmNetworkSettingsEntity vmNetworkSettingsEntity,
                                                 Map<String, VAppNetworkSettings.VAppNetworkMapping> networkMappingsMap,
                                                 Map<String, VAppNetworkDescriptor> sourceNetworksMap,
                                                 Map<String, NetworkInfo> destOrgVdcNetworksMap,
                                                 String destVdcNetworkProviderType) {

        for (VmNicSettingsEntity vmNicSettings : vmNetworkSettingsEntity.getNics()) {
            if (!org.apache.commons.lang3.StringUtils.isEmpty(vmNicSettings.getIpAddressAllocationMode()) &&
                    vmNicSettings.getIpAddressAllocationMode().equals(VmNicSettings.IpAddressAllocationMode.MANUAL.toString())) {
                String ipAddress = vmNicSettings.getIpAddress();
                if (StringUtils.isEmpty(ipAddress)) {
                    continue;
                }
                String network = vmNicSettings.getNetwork();
                if (StringUtils.isEmpty(network) || network.equalsIgnoreCase("none")) {
                    continue;
                }
                VAppNetworkManagementService.validateNetworkIpScopes(network, sourceNetworksMap, networkMappingsMap, destOrgVdcNetworksMap, destVdcNetworkProviderType, ipAddress);
            }
        }
    }

    /**
     * Applies the same skip rules as the entity overload to a VmReplication's NIC descriptors.
     * Calling equals on the constant means a null mode is also safe here, although the isEmpty
     * check already excludes it.
     */
    public static void validateVmNetworkSettings(VmReplication vmReplication,
                                                 Map<String, VAppNetworkSettings.VAppNetworkMapping> networkMappingsMap,
                                                 Map<String, VAppNetworkDescriptor> sourceNetworksMap,
                                                 Map<String, NetworkInfo> destOrgVdcNetworksMap,
                                                 String destVdcNetworkProviderType) {

        for (VmNicDescriptor vmNic : vmReplication.nics) {
            if (!org.apache.commons.lang3.StringUtils.isEmpty(vmNic.ipAddressAllocationMode) && VmNicSettings.IpAddressAllocationMode.MANUAL.toString().equals(vmNic.ipAddressAllocationMode)) {
                String ipAddress = vmNic.ipAddress;
                if (StringUtils.isEmpty(ipAddress)) {
                    continue;
                }
                String network = vmNic.network;
                if (StringUtils.isEmpty(network) || network.equalsIgnoreCase("none")) {
                    continue;
                }
                VAppNetworkManagementService.validateNetworkIpScopes(network, sourceNetworksMap, networkMappingsMap, destOrgVdcNetworksMap, destVdcNetworkProviderType, ipAddress);
            }
        }
    }

    /**
     * Throws IpAddressNotOnNetworkException when no scope of the network accepts the address.
     */
    public static void validateIpOnNetwork(
            String network,
            List<VAppNetworkDescriptor.IpScope> networkIpScopes,
            String ipAddress
    ) {
        VAppNetworkDescriptor.IpScope ipScope = getScopeForAddress(network, networkIpScopes, ipAddress);
        if (ipScope == null) {
            throw new IpAddressNotOnNetworkException(ipAddress, network);
        }
    }

    /**
     * Returns the first scope in list order that accepts the address, or null if none does. For an
     * IPv6 address, any enabled scope is accepted with no range check. For anything else, a scope
     * is accepted when its gateway matches case-insensitively or the address falls inside its
     * gateway and netmask. A scope with a missing or invalid netmask or gateway is skipped.
     */
    protected static VAppNetworkDescriptor.IpScope getScopeForAddress(
            String
                    network,
            List<VAppNetworkDescriptor.IpScope> ipScopes,
            String address
    ) {
        boolean isIPv6Address = isIpv6Address(address);
        for (VAppNetworkDescriptor.IpScope ipScope : ipScopes) {
            if (isIPv6Address) {
                if (ipScope.isEnabled) {
                    return ipScope;
                }
            } else {
                if (ipScope.gateway != null && ipScope.gateway.equalsIgnoreCase(address)) {
                    return ipScope;
                }
                try {
                    if (isIpAddressInScope(network, ipScope, address)) {
                        return ipScope;
                    }
                } catch (BadUserInput ex) {
                    //Do nothing, continue to next iteration of cycle
                }
            }
        }
        return null;
    }

    /**
     * InetAddress.getByName parses IP literals directly, but for a host name it performs a name
     * lookup. A name that cannot be resolved yields false.
     */
    protected static boolean isIpv6Address(String address) {
        try {
            InetAddress addr = InetAddress.getByName(address);
            return (addr instanceof Inet6Address);
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Works the same way as isIpv6Address, and returns true only when the parsed or resolved
     * address is IPv4.
     */
    protected static boolean isIpv4Address(String address) {
        try {
            InetAddress addr = InetAddress.getByName(address);
            return (addr instanceof Inet4Address);
        } catch (UnknownHostException e) {
            return false;
        }
    }

    protected static boolean isIpAddressInScope(
            String network,
            VAppNetworkDescriptor.IpScope scope,
            String address
    ) {
        if (StringUtils.isEmpty(scope.netmask) ||
                StringUtils.isEmpty(scope.gateway)) {
            // Thrown as BadUserInput so that getScopeForAddress can catch it and treat the scope
            // as non-matching.
            throw new BadUserInput("network", network);
        }
        // Calculate Start & End IP
        SubnetUtils utils = null;
        try {
            // SubnetUtils rejects a malformed address or mask with IllegalArgumentException, which
            // is turned into the same BadUserInput.
            utils = new SubnetUtils(scope.gateway, scope.netmask);
        } catch (IllegalArgumentException ex) {
            throw new BadUserInput("network", network);
        }
        SubnetUtils.SubnetInfo info = utils.getInfo();
        return info.isInRange(address);
    }

    public static boolean validateIpAddressInScope(Subnet subnet, String address) {

        if (isIpv6Address(address)) {
            // IPv6 addresses are accepted without a range check
            return true;
        }
        if (isIpv6Address(subnet.gateway)) {
            // ipv6 address in subnet and ip v4 in the requested address, not allowed to assign
            return false;
        }

        // The CIDR string is built from the gateway and prefix length, and SubnetUtils throws
        // IllegalArgumentException when the result is malformed.
        SubnetUtils utils = new SubnetUtils(subnet.gateway + "/" + subnet.prefixLength);
        SubnetUtils.SubnetInfo info = utils.getInfo();
        return subnet.ipRanges.stream().anyMatch(
                ipRange -> info.asInteger(ipRange.startAddress) <= info.asInteger(address) && info.asInteger(address) <= info.asInteger(ipRange.endAddress)
        );
    }

    /**
     * The EdgeGatewaySubnet variant, whose ranges are wrapped in a values list. Because
     * SubnetUtils is built before the null check, a malformed gateway or prefix still throws even
     * when the subnet has no ranges.
     */
    public static boolean validateIpAddressInScope(EdgeGatewaySubnet subnet, String address) {

        if (isIpv6Address(address)) {
            // IPv6 addresses are accepted without a range check
            return true;
        }
        if (isIpv6Address(subnet.gateway)) {
            // ipv6 address in subnet and ip v4 in the requested address, not allowed to assign
            return false;
        }

        SubnetUtils utils = new SubnetUtils(subnet.gateway + "/" + subnet.prefixLength);
        SubnetUtils.SubnetInfo info = utils.getInfo();
        // A subnet with no ranges cannot hold any IPv4 address, so the check fails here rather
        // than dereferencing null.
        if (subnet.ipRanges == null || subnet.ipRanges.values == null) {
            return false;
        }
        return subnet.ipRanges.values.stream().anyMatch(
                ipRange -> info.asInteger(ipRange.startAddress) <= info.asInteger(address) && info.asInteger(address) <= info.asInteger(ipRange.endAddress)
        );
    }

    /**
     * Checks the VM settings of the failover and failover-test sections, and skips any section or
     * map that is null.
     */
    public static void validateIpAddressSettings(VAppReplicationNetworkSettings vAppReplicationNetworkSettings) {
        if (vAppReplicationNetworkSettings.failoverSettings != null && vAppReplicationNetworkSettings.failoverSettings.vmNetworkSettings != null) {
            vAppReplicationNetworkSettings.failoverSettings.vmNetworkSettings
                    .values()
                    .forEach(NetworkingUtil::validateIpAddressSettings);
        }
        if (vAppReplicationNetworkSettings.failoverTestSettings != null && vAppReplicationNetworkSettings.failoverTestSettings.vmNetworkSettings != null) {
            vAppReplicationNetworkSettings.failoverTestSettings.vmNetworkSettings
                    .values()
                    .forEach(NetworkingUtil::validateIpAddressSettings);
        }
    }

    /**
     * Throws InvalidIpAddress for a MANUAL NIC whose address is neither IPv4 nor IPv6 as
     * InetAddress.getByName reads it. NICs in other modes, and NICs with a null address, are not
     * checked.
     */
    public static void validateIpAddressSettings(VmNetworkSettings vmNetworkSettings) {
        for (VmNicSettings nic : vmNetworkSettings.nics) {
            if (nic.ipAddress != null && VmNicSettings.IpAddressAllocationMode.MANUAL.equals(nic.ipAddressAllocationMode)) {
                if (!isIpv4Address(nic.ipAddress) && !isIpv6Address(nic.ipAddress)) {
                    throw new InvalidIpAddress(nic.ipAddress);
                }
            }
        }
    }

    /**
     * Validates every mapping in the failover and failover-test sections. A section is skipped
     * unless areNetworkMappingsPresent confirms its whole chain down to the mapping list.
     */
    public static void validateNetworkMappings(
            VAppReplicationNetworkSettings vAppReplicationNetworkSettings,
            List<VAppNetworkDescriptorEntity> sourceNetworks,
            List<NetworkInfo> destOrgVdcNetworks ) {

        if (areNetworkMappingsPresent(vAppReplicationNetworkSettings.failoverSettings)) {
            vAppReplicationNetworkSettings.failoverSettings.vAppNetworkSettings.networkMappings.forEach(nm -> {
                validateNetworkMapping(
                        nm,
                        sourceNetworks,
                        destOrgVdcNetworks
                );
            });
        }

        if (areNetworkMappingsPresent(vAppReplicationNetworkSettings.failoverTestSettings)) {
            vAppReplicationNetworkSettings.failoverTestSettings.vAppNetworkSettings.networkMappings.forEach(nm -> {
                validateNetworkMapping(
                        nm,
                        sourceNetworks,
                        destOrgVdcNetworks
                );
            });
        }
    }

    /**
     * Only a mapping whose source is a natRouted network with the same name is checked, and it
     * must name a destination or BadUserInput is thrown. The destination is looked up by id; when
     * no destination network has that id, nothing is thrown. When it is found, its backing type is
     * checked.
     */
    public static void validateNetworkMapping(
            VAppNetworkSettings.VAppNetworkMapping networkMapping,
            List<VAppNetworkDescriptorEntity> sourceNetworks,
            List<NetworkInfo> destOrgVdcNetworks) {

        Optional<VAppNetworkDescriptorEntity> srcRoutedNetwork = sourceNetworks.stream()
                .filter(sn -> sn.getFenceMode().equals("natRouted") && networkMapping.sourceNetworkName.equals(sn.getName()))
                .findFirst();

        srcRoutedNetwork.ifPresent(sourceNetwork -> {
                if (networkMapping.destinationOrgVdcNetwork == null) {
                    throw new BadUserInput("destinationOrgVdcNetwork", sourceNetwork.getName());
                }
                destOrgVdcNetworks.stream()
                        .filter(dn -> dn.id.equals(networkMapping.destinationOrgVdcNetwork.id))
                        .findFirst()
                        .ifPresent(destOrgVdcNetwork ->
                                validateMappingDestinationNetwork(destOrgVdcNetwork, sourceNetwork)
                );
        });
    }

    /**
     * Accepts the same destinations that autoResolveMapping's natRouted filter allows: a non-null
     * backing type that is not DV_PORTGROUP. Any other destination raises InvalidNetworkMapping,
     * naming both networks.
     */
    public static void validateMappingDestinationNetwork(
            NetworkInfo destinationNetwork,
            VAppNetworkDescriptorEntity sourceNetwork) {

        if (destinationNetwork.backingNetworkType != null &&
                !destinationNetwork.backingNetworkType.equals(NetworkInfo.BackingNetworkType.DV_PORTGROUP)) {
            return;
        }
        throw new InvalidNetworkMapping(destinationNetwork.name, sourceNetwork.getName());
    }


    /**
     * Checks each level for null in turn, so callers can dereference networkMappings whenever this
     * returns true.
     */
    public static boolean areNetworkMappingsPresent(VAppReplicationNetworkSettings.FailoverNetworkSettings failoverNetworkSettings) {
        return (failoverNetworkSettings != null && failoverNetworkSettings.vAppNetworkSettings != null &&
                failoverNetworkSettings.vAppNetworkSettings.networkMappings != null);
    }
}
