/*
 * Converts vApp network configuration in both directions between the vCloud REST schema types and
 * the VAppNetworkDescriptor model, and sends rebuilt network sections back to a vApp. On the read
 * side, toVAppNetworkDescriptor turns each network's IP scopes and its DHCP, firewall and NAT
 * services into descriptors, replacing vApp-scoped VM ids with VM names. On the write side, those
 * names are resolved back to ids in the destination vApp. updateVAppNetworks replaces the whole
 * network list first. updateVAppNetworkServices then rewrites firewall and NAT rules onto networks
 * that already exist under the same name, so it depends on the networks the first call created. A
 * mapping to an org vdc network decides each network's fence mode, and validateNetworkIpScopes
 * checks an address against the scopes that network will have.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.exceptions.MissingNetworkException;
import com.vmware.h4.cloud.api.model.NetworkInfo;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor.DhcpService;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor.FirewallRule;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor.FirewallRuleProtocol;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor.FirewallService;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor.GatewayNatRule;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor.IpScope;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor.NatRule;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor.NatService;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor.OneToOneBasicNatRule;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor.OneToOneVmNatRule;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor.PortForwardingNatRule;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor.VmNatRule;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor.VmSelection;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings.OrgVdcNetwork;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings.VAppNetworkMapping;
import com.vmware.h4.cloud.api.model.vcloud.Subnet;
import com.vmware.h4.cloud.util.NetworkingUtil;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.rest.client.util.CollectionUtil;
import com.vmware.vcloud.api.rest.schema_v1_5.DhcpServiceType;
import com.vmware.vcloud.api.rest.schema_v1_5.EntityType;
import com.vmware.vcloud.api.rest.schema_v1_5.FirewallRuleProtocols;
import com.vmware.vcloud.api.rest.schema_v1_5.FirewallRuleType;
import com.vmware.vcloud.api.rest.schema_v1_5.FirewallServiceType;
import com.vmware.vcloud.api.rest.schema_v1_5.GatewayNatRuleType;
import com.vmware.vcloud.api.rest.schema_v1_5.IpAddressesType;
import com.vmware.vcloud.api.rest.schema_v1_5.IpRangeType;
import com.vmware.vcloud.api.rest.schema_v1_5.IpRangesType;
import com.vmware.vcloud.api.rest.schema_v1_5.IpScopeType;
import com.vmware.vcloud.api.rest.schema_v1_5.IpScopesType;
import com.vmware.vcloud.api.rest.schema_v1_5.NatOneToOneBasicRuleType;
import com.vmware.vcloud.api.rest.schema_v1_5.NatOneToOneVmRuleType;
import com.vmware.vcloud.api.rest.schema_v1_5.NatPortForwardingRuleType;
import com.vmware.vcloud.api.rest.schema_v1_5.NatRuleType;
import com.vmware.vcloud.api.rest.schema_v1_5.NatServiceType;
import com.vmware.vcloud.api.rest.schema_v1_5.NatVmRuleType;
import com.vmware.vcloud.api.rest.schema_v1_5.NetworkConfigSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.NetworkConfigurationType;
import com.vmware.vcloud.api.rest.schema_v1_5.NetworkFeaturesType;
import com.vmware.vcloud.api.rest.schema_v1_5.NetworkServiceType;
import com.vmware.vcloud.api.rest.schema_v1_5.ObjectFactory;
import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;
import com.vmware.vcloud.api.rest.schema_v1_5.RouterInfoType;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppNetworkConfigurationType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppTemplateType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmSelectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service whose only instance state is the two injected collaborators below. Most
 * conversion helpers are static and work only on their arguments.
 */
@Service
public class VAppNetworkManagementService {
   /**
    * Fence mode written for networks mapped to an org vdc network. A bridged vApp network gets a
    * parent reference and takes no IP scopes or DHCP service from its source network.
    */
   static public final String      BRIDGED_FENCE_MODE       = "bridged";
   /**
    * This value is never assigned directly here. It only passes through createNetworkConfig when a
    * mapped source network already uses it.
    */
   static public final String      NAT_ROUTED_FENCE_MODE    = "natRouted";
   /**
    * Chosen whenever a source network has no mapping, or its mapping has no destination org vdc
    * network, whatever its original fence mode was.
    */
   static public final String      ISOLATED_FENCE_MODE      = "isolated";
   /**
    * Placeholder network name, compared case-insensitively. Networks with this name are left out
    * of the current-network count in updateVAppNetworks and are skipped by
    * validateNetworkIpScopes.
    */
   static public final String      VCD_NONE_NETWORK_NAME    = "none";
   private static final Logger     log                      = LoggerFactory.getLogger(VAppNetworkManagementService.class);

   /**
    * Supplies VcloudClient instances. Each use below sits in try-with-resources, so the client is
    * closed after its single update call or an early return.
    */
   @Autowired
   private VcloudConnector             vcloudConnector;

   /**
    * Used only to look up org vdc network names by id when a supplied OrgVdcNetwork has an empty
    * name.
    */
   @Autowired
   private LocalVcloudInventoryService vcloudInventoryService;

   /**
    * Get source vApp networks(list of {@link VAppNetworkDescriptor}s).
    *
    * @param vApp
    *           {@link VAppType}
    * @return {@link List} of {@link VAppNetworkDescriptor}s
    */
   public List<VAppNetworkDescriptor> getVAppNetworks(VAppType vApp) {
      // The section is dereferenced right away, so this overload requires the vApp to carry a
      // network config section.
      NetworkConfigSectionType vAppNetworkConfigSection = VcloudClientUtil.getSection(vApp, NetworkConfigSectionType.class);
      // A vApp without children gives an empty VM list. VM references in firewall and NAT rules
      // then convert to null VM names instead of failing.
      List<VmType> vms = vApp.getChildren() != null ? vApp.getChildren().getVm() : new ArrayList<>();
      // Produces one descriptor per network config entry, in section order. A network named "none"
      // is not filtered out here.
      return vAppNetworkConfigSection.getNetworkConfig().stream()
                                     .map(vAppNetworkConfig -> toVAppNetworkDescriptor(vAppNetworkConfig, vms))
                                     .collect(Collectors.toList());
   }
   
   /**
    * Template variant. VM templates are not VmType, so each one is copied into a bare VmType
    * holding only its vApp-scoped local id and name. These are the only two fields that getVmName
    * reads when rule VM ids are turned into names.
    */
   public List<VAppNetworkDescriptor> getVAppNetworks(VAppTemplateType vAppTemplate) {
      NetworkConfigSectionType vAppNetworkConfigSection = VcloudClientUtil.getSection(vAppTemplate, NetworkConfigSectionType.class);
      List<VAppTemplateType> vmTemplates = vAppTemplate.getChildren() != null ? vAppTemplate.getChildren().getVm() : new ArrayList<>();
      List<VmType> vms= new ArrayList<>();
      if (!vmTemplates.isEmpty()) {
        for (VAppTemplateType template : vmTemplates) {
        	VmType vm = new VmType();
        	vm.setVAppScopedLocalId(template.getVAppScopedLocalId());
        	vm.setName(template.getName());
        	vms.add(vm);
        }
      }
    // A template without a network config section yields an empty list. Otherwise it yields one
    // descriptor per entry, as in the VApp overload.
    return vAppNetworkConfigSection == null ? Collections.emptyList()
                                             : vAppNetworkConfigSection.getNetworkConfig().stream()
                                                                       .map(vAppNetworkConfig -> toVAppNetworkDescriptor(vAppNetworkConfig, vms))
                                                                      .collect(Collectors.toList());
  }

   /**
    * Resolve network name(s) based on networks mapping(s)
    *
    * @param vAppNetworkNames
    *           Set of source vApp networks names
    * @param mappings
    *           {@link List} of {@link VAppNetworkSettings.VAppNetworkMapping}s
    * @return {@link Map} of source vApp networks names as keys and destination equivalent names as values
    */
   public Map<String, String> resolveVAppNetworkNames(Set<String> vAppNetworkNames, List<VAppNetworkMapping> mappings, VAppType vApp) {
      // Only the names of the live vApp's networks are needed. They are the candidates that the
      // static overload matches requested and mapped names against.
      NetworkConfigSectionType vAppNetworkConfigSection = VcloudClientUtil.getSection(vApp, NetworkConfigSectionType.class);
      List<String> currentVAppNetworkNames = vAppNetworkConfigSection.getNetworkConfig()
                                                                     .stream()
                                                                     .map(vAppNetworkConfig -> vAppNetworkConfig.getNetworkName())
                                                                     .collect(Collectors.toList());
      // For example, a request for {app-net} with mapping app-net→org-net and current names
      // [org-net] resolves to {app-net: org-net}.
      return resolveVAppNetworkNames(vAppNetworkNames, mappings, currentVAppNetworkNames);
   }

   /**
    * Updates vAppNetworks configuration for destination vApp
    *
    * @param vApp
    *           the vApp to transfer networks
    * @param sourceNetworks
    *           {@link List} of source vApp networks
    * @param networkMappings
    *           {@link List} of {@link VAppNetworkSettings.VAppNetworkMapping}s
    * @param orgVdcNetworks
    *           {@link List} of {@link VAppNetworkSettings.OrgVdcNetwork}s
    * @param destinationVdcId
    *           vdc ID on destination location
    * @return status of the operation
    */
   public Optional<TaskType> updateVAppNetworks(VAppType vApp,
                                                List<VAppNetworkDescriptor> sourceNetworks,
                                                List<VAppNetworkMapping> networkMappings,
                                                List<OrgVdcNetwork> orgVdcNetworks,
                                                UUID destinationVdcId) {
      log.debug("Updating VApp Networks with source {}, mappings {}, org vdc networks {}",
                sourceNetworks, networkMappings, orgVdcNetworks);
      // The client is acquired before the section is built because its baseURI forms the parent
      // network hrefs. Try-with-resources also closes it on the early empty return.
      try (VcloudClient client = vcloudConnector.acquire()) {
         NetworkConfigSectionType vAppNetworkConfigSection = VcloudClientUtil.getSection(vApp, NetworkConfigSectionType.class);
         // Builds the complete desired list: one config per source network (mapped or not), plus
         // bridged networks for the extra org vdc networks whose names are not already taken.
         List<VAppNetworkConfigurationType> vAppNetworks = createVAppNetworkConfigs(sourceNetworks, networkMappings, orgVdcNetworks, client.baseURI);
  
         // Holds the current networks keyed by exact name, excluding "none". Collectors.toMap
         // throws IllegalStateException if two current networks share a name.
         Map<String, VAppNetworkConfigurationType> currentVAppNetworks = vAppNetworkConfigSection.getNetworkConfig()
                                                                        .stream()
                                                                        .filter(x -> !x.getNetworkName().equalsIgnoreCase(VCD_NONE_NETWORK_NAME))
                                                                        .collect(Collectors.toMap(network -> network.getNetworkName(), Function.identity()));
         // Desired networks whose exact name is not yet present on the vApp.
         List<VAppNetworkConfigurationType> newVAppNetworks = vAppNetworks.stream()
                                                                          .filter(network -> !currentVAppNetworks.containsKey(network.getNetworkName()))
                                                                          .collect(Collectors.toList());
         // The update is skipped only when nothing is new and the counts match. For example,
         // current {A, B} with desired {A, B} returns empty. Current {A, B, C} with desired {A, B}
         // has no new names, but 3 ≠ 2, so the update runs and C is dropped. A vApp with A and
         // "none" counts as 1 current network.
         if (newVAppNetworks.isEmpty() && currentVAppNetworks.size() == vAppNetworks.size()) {
            log.info("All VApp Networks already exist or none specified");
            return Optional.empty();
         }
  
         // The fetched section object is changed in place and sent back whole. Any current network
         // missing from the desired list, "none" included, is therefore removed by this
         // replacement.
         vAppNetworkConfigSection.getNetworkConfig().clear();
         vAppNetworkConfigSection.getNetworkConfig().addAll(vAppNetworks);
         List<String> networkNames = vAppNetworkConfigSection.getNetworkConfig().stream()
                                                             .map(VAppNetworkConfigurationType::getNetworkName)
                                                             .collect(Collectors.toList());
         log.debug("Updated VApp networks: {}", networkNames);
         // This branch only logs. The section is still sent below, even when networks are removed
         // from a deployed vApp.
         if (!networkNames.containsAll(currentVAppNetworks.keySet())) {
            if (vApp.isDeployed()) {
               log.debug("Cannot delete vApp networks while vApp is powered On - not allowed since VCD 10.3.2 GA");
            }
         }
  
         // The task returned by the client is handed back so the caller can track the server-side
         // update.
         TaskType updateTask = client._updateVAppNetworkConfigSection(vApp.getId(), vAppNetworkConfigSection);
         return Optional.of(updateTask);
      }
   }

   /**
    * Updates vApp Networks Services configuration for destination vApp
    *
    * @param vApp
    *           the vApp to transfer networks
    * @param sourceNetworks
    *           {@link List} of source vApp networks
    * @return status of the operation
    */
   public Optional<TaskType> updateVAppNetworkServices(VAppType vApp, List<VAppNetworkDescriptor> sourceNetworks) {
      // Reads the section from the vApp object passed in. That object should already include the
      // networks created by updateVAppNetworks, because source networks with no same-named network
      // here are skipped.
      NetworkConfigSectionType vAppNetworkConfigSection = VcloudClientUtil.getSection(vApp, NetworkConfigSectionType.class);
      // With no section or no network list there is nothing to attach services to, so no update
      // call is made.
      if (vAppNetworkConfigSection == null || vAppNetworkConfigSection.getNetworkConfig() == null) {
         log.debug("VApp Network Services already up to date.");
         return Optional.empty();
      }

      log.debug("Updating VApp Network Services.");

      // Changes the section's JAXB objects in place. vApp children must be present, because their
      // VMs resolve rule VM names to vApp-scoped ids.
      updateVAppNetworkConfig(vAppNetworkConfigSection.getNetworkConfig(), vApp.getChildren().getVm(), sourceNetworks);

      // The section is sent even if no source network carried firewall or NAT services; in that
      // case it goes back unchanged.
      try (VcloudClient client = vcloudConnector.acquire()) {
         TaskType updateTask = client._updateVAppNetworkConfigSection(vApp.getId(), vAppNetworkConfigSection);
         return Optional.of(updateTask);
      }
   }

   /**
    * Matches source and destination networks by exact, case-sensitive name. A source network that
    * became bridged took the org vdc network's name, so unless the names happen to agree, it gets
    * no services copied here.
    */
   protected static void updateVAppNetworkConfig(List<VAppNetworkConfigurationType> vAppNetworkConfigurations,
                                                 List<VmType> vAppVms,
                                                 List<VAppNetworkDescriptor> sourceVAppNetworks) {
      for (VAppNetworkDescriptor sourceNetwork : sourceVAppNetworks) {
         // DHCP is not handled in this pass. It is placed on non-bridged networks when
         // createVAppNetworkConfig builds them.
         if (sourceNetwork.firewallService == null && sourceNetwork.natService == null) {
            continue;
         }

         // Only the first network with the matching name receives the services.
         Optional<VAppNetworkConfigurationType> vAppNetworkConfigOpt = vAppNetworkConfigurations.stream()
               .filter(n -> n.getNetworkName().equals(sourceNetwork.name)).findFirst();
         if (vAppNetworkConfigOpt.isEmpty()) {
            continue;
         }

         // Returns the list held by the configuration's features, creating features when needed,
         // so services added below are written into the configuration.
         List<JAXBElement<? extends NetworkServiceType>> networkServices = getVAppNetworkServices(vAppNetworkConfigOpt.get().getConfiguration());

         // The firewall and NAT services are handled independently, and each replaces its rules
         // entirely from the source.
         if (sourceNetwork.firewallService != null) {
            updateFirewallService(networkServices, vAppVms, sourceNetwork.firewallService);
         }

         if (sourceNetwork.natService != null) {
            updateNatService(networkServices, vAppVms, sourceNetwork.natService);
         }
      }
   }

   private static List<JAXBElement<? extends NetworkServiceType>> getVAppNetworkServices(NetworkConfigurationType vAppNetworkConfiguration) {
      // When either the features object or its service list is missing, a fresh
      // NetworkFeaturesType replaces whatever features were there.
      if (vAppNetworkConfiguration.getFeatures() == null || vAppNetworkConfiguration.getFeatures().getNetworkService() == null) {
         vAppNetworkConfiguration.setFeatures(new NetworkFeaturesType());
      }
      return vAppNetworkConfiguration.getFeatures().getNetworkService();
   }

   /**
    * Fills in names for org vdc networks that carry only an id, using the inventory lookup;
    * entries that already have a name are kept as they are. The result keeps the input order. Null
    * or empty input gives a present, empty list. One unresolved id makes the whole result empty,
    * so a partial list is never returned.
    */
   public Optional<List<OrgVdcNetwork>> getOrgVdcNetworksNames(List<OrgVdcNetwork> orgVdcNetworks) {
      List<OrgVdcNetwork> populatedOrgVdcNetworks = new ArrayList<>();
      if (CollectionUtil.isNullOrEmpty(orgVdcNetworks)) {
         return Optional.of(populatedOrgVdcNetworks);
      }

      for (OrgVdcNetwork orgVdcNetwork : orgVdcNetworks) {
         if (StringUtils.isEmpty(orgVdcNetwork.name)) {
            Optional<String> name = getOrgVdcNetworkName(vcloudInventoryService, orgVdcNetwork.id);
            if (name.isPresent()) {
               // A new OrgVdcNetwork is built instead of setting the name, so the caller's objects
               // are not modified here.
               orgVdcNetwork = new OrgVdcNetwork(orgVdcNetwork.id, name.get());
            } else {
               return Optional.empty();
            }
         }
         populatedOrgVdcNetworks.add(orgVdcNetwork);
      }

      return Optional.of(populatedOrgVdcNetworks);
   }

   /**
    * Reuses the network's existing firewall service element if there is one, keeping its default
    * action and enabled flags. Otherwise it creates one seeded from the source service's flags. In
    * both cases only the rule list is rebuilt from the source.
    */
   private static void updateFirewallService(List<JAXBElement<? extends NetworkServiceType>> networkServices,
                                            List<VmType> vms,                                            
                                            FirewallService sourceFirewallService) {
      Optional<JAXBElement<? extends NetworkServiceType>> firewallServiceOpt = networkServices.stream()
            .filter(s -> s.getValue() instanceof FirewallServiceType).findFirst();
      JAXBElement<? extends NetworkServiceType> firewallService;
      if (firewallServiceOpt.isEmpty()) {
         ObjectFactory objectFactory = new ObjectFactory();
         firewallService = objectFactory.createFirewallService(createFirewallServiceType(sourceFirewallService));
      } else {
         firewallService = firewallServiceOpt.get();
      }
      updateFirewallRules(((FirewallServiceType)firewallService.getValue()).getFirewallRule(), vms, sourceFirewallService);
      // A new element is appended only after its rules are filled, and only if it was created
      // here; an existing element is already in the list.
      if (firewallServiceOpt.isEmpty()) {
         networkServices.add(firewallService);
      }
   }

   /**
    * Clears the vCloud rule list and rebuilds it in source order. The source list is sorted in
    * place, so the caller's FirewallService ends up reordered.
    */
   private static void updateFirewallRules(List<FirewallRuleType> vcdFirewallRules,
                                           List<VmType> vms,
                                           FirewallService sourceFirewallService) {
      vcdFirewallRules.clear();
      // Null rules come first, then rules by position with null positions first. For example,
      // positions [2, null, 0] become [null, 0, 2]. Positions come from toFirewallService indexes,
      // so the original vCloud order survives a round trip.
      sourceFirewallService.firewallRules.sort(Comparator.nullsFirst(Comparator.comparing(r -> r.position, Comparator.nullsFirst(Comparator.naturalOrder()))));
      for (FirewallRule sourceFirewallRule : sourceFirewallService.firewallRules) {
         String sourceVAppScopedVmId = null;
         String destinationVAppScopedVmId = null;
         // Looks up the destination vApp's VM by exact name. A rule without a VM selection leaves
         // the id null and is still written.
         if (sourceFirewallRule.sourceVm != null) {
            sourceVAppScopedVmId = getVAppScopedLocalId(sourceFirewallRule.sourceVm.vmName, vms);
         }
         if (sourceFirewallRule.destinationVm != null) {
            destinationVAppScopedVmId = getVAppScopedLocalId(sourceFirewallRule.destinationVm.vmName, vms);
         }
         // For example, rules at positions 0, 1 and 2, where rule 1 names a source VM absent from
         // the vApp, leave only rule 0 in vCloud.
         if (sourceFirewallRule.sourceVm != null && sourceVAppScopedVmId == null ||
             sourceFirewallRule.destinationVm != null && destinationVAppScopedVmId == null) {
            // a rule referencing a VM missing from the vApp stops the transfer of the remaining rules
            break;
         }
         // The ids resolved above replace the source vApp's ids in the written VM selections.
         vcdFirewallRules.add(createFirewallRuleType(sourceFirewallRule, sourceVAppScopedVmId, destinationVAppScopedVmId));
      }
   }

   /**
    * Same reuse-or-create pattern as the firewall service. A created NAT service takes its enabled
    * flag, external IP, type and policy from the source; an existing one keeps its own.
    */
   private static void updateNatService(List<JAXBElement<? extends NetworkServiceType>> networkServices,
                                        List<VmType> vms,
                                        NatService sourceNatService) {
      Optional<JAXBElement<? extends NetworkServiceType>> natServiceOpt = networkServices.stream()
                                                                                  .filter(s -> s.getValue() instanceof NatServiceType)
                                                                                  .findFirst();
      JAXBElement<? extends NetworkServiceType> natService;
      if (natServiceOpt.isEmpty()) {
         ObjectFactory objectFactory = new ObjectFactory();
         natService = objectFactory.createNatService(createNatServiceType(sourceNatService));
      } else {
         natService = natServiceOpt.get();
      }
      updateNatRules(((NatServiceType)natService.getValue()).getNatRule(), vms, sourceNatService);
      if (natServiceOpt.isEmpty()) {
         networkServices.add(natService);
      }
   }

   /**
    * NAT rules are written in their source list order without sorting, and the source list is not
    * reordered.
    */
   private static void updateNatRules(List<NatRuleType> natRulesInVcd,
                                      List<VmType> vms,
                                      NatService sourceNatService) {
      natRulesInVcd.clear();
      for (NatRule natRule : sourceNatService.natRules) {
         String natOneToOneRuleVAppScopedVmId = null;
         String natRuleVAppScopedVmId = null;
         if (natRule.oneToOneVmRule != null) {
            natOneToOneRuleVAppScopedVmId = getVAppScopedLocalId(natRule.oneToOneVmRule.vmName, vms);
         }
         if (natRule.vmRule != null) {
            natRuleVAppScopedVmId = getVAppScopedLocalId(natRule.vmRule.vmName, vms);
         }
         // For example, rules [r1, r2, r3], where r2's VM rule names a VM absent from the vApp,
         // leave r1 and r3 in vCloud, still in that order.
         if (natRule.oneToOneVmRule != null && natOneToOneRuleVAppScopedVmId == null ||
             natRule.vmRule != null && natRuleVAppScopedVmId == null) {
            // ignore NAT rules referencing VMs missing from the vApp
            continue;
         }
         // Every present sub-rule is copied. Only the VM-based ones get the destination ids
         // resolved above.
         natRulesInVcd.add(createNatRuleType(natRule, natOneToOneRuleVAppScopedVmId, natRuleVAppScopedVmId));
      }
   }

   /**
    * Service-level fields only; the rules are added afterwards by updateNatRules.
    */
   private static NatServiceType createNatServiceType(NatService natService) {
      NatServiceType vcdNatService = new NatServiceType();
      vcdNatService.setIsEnabled(natService.isEnabled);
      vcdNatService.setExternalIp(natService.externalIp);
      vcdNatService.setNatType(natService.type);
      vcdNatService.setPolicy(natService.policy);
      return vcdNatService;
   }

   /**
    * Copies id, description, type and enabled flag, then each sub-rule the source has. The two
    * VM-based sub-rules are set only with a resolved id, so a null id leaves them unset rather
    * than carrying a source id.
    */
   private static NatRuleType createNatRuleType(NatRule natRule, String natOneToOneRuleVAppScopedVmId, String natRuleVAppScopedVmId) {
      NatRuleType vcdNatRule = new NatRuleType();
      vcdNatRule.setIsEnabled(natRule.isEnabled);
      vcdNatRule.setDescription(natRule.description);
      vcdNatRule.setId(natRule.id);
      vcdNatRule.setRuleType(natRule.type);
      if (natRule.gatewayNatRule != null) {
         vcdNatRule.setGatewayNatRule(createGatewayNatRuleType(natRule.gatewayNatRule));
      }
      if (natRule.portForwardingRule != null) {
         vcdNatRule.setPortForwardingRule(createPortForwardingRuleType(natRule.portForwardingRule));
      }
      if (natRule.oneToOneVmRule != null && natOneToOneRuleVAppScopedVmId != null) {
         vcdNatRule.setOneToOneVmRule(createOneToOneVmRuleType(natRule.oneToOneVmRule, natOneToOneRuleVAppScopedVmId));
      }
      if (natRule.oneToOneBasicRule != null) {
         vcdNatRule.setOneToOneBasicRule(createOneToOneBasicRuleType(natRule.oneToOneBasicRule));
      }
      if (natRule.vmRule != null && natRuleVAppScopedVmId != null) {
         vcdNatRule.setVmRule(createVmRuleType(natRule.vmRule, natRuleVAppScopedVmId));
      }
      return vcdNatRule;
   }

   /**
    * Plain field copy, with no VM resolution.
    */
   private static GatewayNatRuleType createGatewayNatRuleType(GatewayNatRule gatewayNatRule) {
      GatewayNatRuleType vcdGatewayNatRule = new GatewayNatRuleType();
      vcdGatewayNatRule.setIcmpSubType(gatewayNatRule.icmpSubType);
      vcdGatewayNatRule.setOriginalIp(gatewayNatRule.originalIp);
      vcdGatewayNatRule.setOriginalPort(gatewayNatRule.originalPort);
      vcdGatewayNatRule.setTranslatedIp(gatewayNatRule.translatedIp);
      vcdGatewayNatRule.setTranslatedPort(gatewayNatRule.translatedPort);
      vcdGatewayNatRule.setProtocol(gatewayNatRule.protocol);
      return vcdGatewayNatRule;
   }

   /**
    * Plain field copy of addresses, ports and protocol.
    */
   private static NatPortForwardingRuleType createPortForwardingRuleType(PortForwardingNatRule portForwardingRule) {
      NatPortForwardingRuleType vcdPortForwardingRule = new NatPortForwardingRuleType();
      vcdPortForwardingRule.setExternalIpAddress(portForwardingRule.externalIpAddress);
      vcdPortForwardingRule.setExternalPort(portForwardingRule.externalPort);
      vcdPortForwardingRule.setInternalIpAddress(portForwardingRule.internalIpAddress);
      vcdPortForwardingRule.setInternalPort(portForwardingRule.internalPort);
      vcdPortForwardingRule.setProtocol(portForwardingRule.protocol);
      return vcdPortForwardingRule;
   }

   /**
    * The vApp-scoped VM id comes from the destination lookup, not the source rule. The NIC id is
    * copied unchanged.
    */
   private static NatOneToOneVmRuleType createOneToOneVmRuleType(OneToOneVmNatRule oneToOneVmRule, String vAppScopedVmId) {
      NatOneToOneVmRuleType vcdOneToOneVmRule = new NatOneToOneVmRuleType();
      vcdOneToOneVmRule.setMappingMode(oneToOneVmRule.mappingMode);
      vcdOneToOneVmRule.setExternalIpAddress(oneToOneVmRule.externalIpAddress);
      vcdOneToOneVmRule.setVAppScopedVmId(vAppScopedVmId);
      vcdOneToOneVmRule.setVmNicId(oneToOneVmRule.vmNicId);
      return vcdOneToOneVmRule;
   }

   /**
    * Plain field copy; basic one-to-one rules name addresses directly, not VMs.
    */
   private static NatOneToOneBasicRuleType createOneToOneBasicRuleType(OneToOneBasicNatRule oneToOneBasicRule) {
      NatOneToOneBasicRuleType vcdOneToOneBasicRule = new NatOneToOneBasicRuleType();
      vcdOneToOneBasicRule.setMappingMode(oneToOneBasicRule.mappingMode);
      vcdOneToOneBasicRule.setExternalIpAddress(oneToOneBasicRule.externalIpAddress);
      vcdOneToOneBasicRule.setInternalIpAddress(oneToOneBasicRule.internalIpAddress);
      return vcdOneToOneBasicRule;
   }

   /**
    * Takes the same approach as the one-to-one VM rule: a destination vApp id, with the NIC id,
    * ports and protocol copied.
    */
   private static NatVmRuleType createVmRuleType(VmNatRule vmRule, String vAppScopedVmId) {
      NatVmRuleType vcdVmRule = new NatVmRuleType();
      vcdVmRule.setExternalIpAddress(vmRule.externalIpAddress);
      vcdVmRule.setExternalPort(vmRule.externalPort);
      vcdVmRule.setInternalPort(vmRule.internalPort);
      vcdVmRule.setProtocol(vmRule.protocol);
      vcdVmRule.setVAppScopedVmId(vAppScopedVmId);
      vcdVmRule.setVmNicId(vmRule.vmNicId);
      return vcdVmRule;
   }

   /**
    * Read direction: each vCloud rule becomes a NatRule in the same order, with VM ids turned into
    * names using the source vApp's VMs.
    */
   static NatService toNatService(NatServiceType vcdNatService, List<VmType> vms) {
      List<NatRule> natRules = vcdNatService.getNatRule().stream().map(r -> createNatRule(r, vms)).collect(Collectors.toList());
      return new NatService(vcdNatService.isIsEnabled(),
                            vcdNatService.getNatType(),
                            vcdNatService.getPolicy(),
                            vcdNatService.getExternalIp(),
                            natRules);
   }

   /**
    * Each sub-rule converter returns null for an absent part, so the resulting NatRule mirrors
    * exactly which parts the vCloud rule had.
    */
   private static NatRule createNatRule(NatRuleType natRule, List<VmType> vms) {
      return new NatRule(natRule.getId(), natRule.getDescription(), natRule.getRuleType(), natRule.isIsEnabled(),
                         createGatewayNatRule(natRule.getGatewayNatRule()),
                         createOneToOneBasicNatRule(natRule.getOneToOneBasicRule()),
                         createOneToOneVmNatRule(natRule.getOneToOneVmRule(), vms),
                         createPortForwardingNatRule(natRule.getPortForwardingRule()),
                         createVmNatRule(natRule.getVmRule(), vms));
   }

   /**
    * Returns null when the rule has no gateway part; otherwise it is a field copy.
    */
   private static GatewayNatRule createGatewayNatRule(GatewayNatRuleType gatewayNatRule) {
      return gatewayNatRule != null ? new GatewayNatRule(gatewayNatRule.getOriginalIp(),
                                                         gatewayNatRule.getOriginalPort(),
                                                         gatewayNatRule.getTranslatedIp(),
                                                         gatewayNatRule.getTranslatedPort(),
                                                         gatewayNatRule.getProtocol(),
                                                         gatewayNatRule.getIcmpSubType()) : null;
   }

   /**
    * Returns null when absent; otherwise it is a field copy.
    */
   private static OneToOneBasicNatRule createOneToOneBasicNatRule(NatOneToOneBasicRuleType oneToOneBasicNatRule) {
      return oneToOneBasicNatRule != null ? new OneToOneBasicNatRule(oneToOneBasicNatRule.getMappingMode(),
                                                                     oneToOneBasicNatRule.getExternalIpAddress(),
                                                                     oneToOneBasicNatRule.getInternalIpAddress()) : null;
   }

   /**
    * With a null or empty VM list, or an id matching no VM, the name is null but the rest of the
    * rule is kept. On the write side a null name finds no VM, so that rule is then skipped by
    * updateNatRules.
    */
   private static OneToOneVmNatRule createOneToOneVmNatRule(NatOneToOneVmRuleType oneToOneVmNatRule, List<VmType> vms) {
      if (oneToOneVmNatRule != null) {
         String vmName = null;
         if (vms != null && !vms.isEmpty()) {
            vmName = getVmName(oneToOneVmNatRule.getVAppScopedVmId(), vms);
         }
         return new OneToOneVmNatRule(oneToOneVmNatRule.getMappingMode(),
                                      oneToOneVmNatRule.getExternalIpAddress(),
                                      vmName,
                                      oneToOneVmNatRule.getVmNicId());
      }
      return null;
   }

   /**
    * Returns null when absent; otherwise it is a field copy.
    */
   private static PortForwardingNatRule createPortForwardingNatRule(NatPortForwardingRuleType portForwardingNatRule) {
      return portForwardingNatRule != null ? new PortForwardingNatRule(portForwardingNatRule.getExternalIpAddress(),
                                                                       portForwardingNatRule.getExternalPort(),
                                                                       portForwardingNatRule.getInternalIpAddress(),
                                                                       portForwardingNatRule.getInternalPort(),
                                                                       portForwardingNatRule.getProtocol()) : null;
   }

   /**
    * Same id-to-name handling as the one-to-one VM rule, including a null name when the VM is not
    * found.
    */
   private static VmNatRule createVmNatRule(NatVmRuleType vmNatRule, List<VmType> vms) {
      if (vmNatRule != null) {
         String vmName = null;
         if (vms != null && !vms.isEmpty()) {
            vmName = getVmName(vmNatRule.getVAppScopedVmId(), vms);
         }
         return new VmNatRule(vmNatRule.getExternalIpAddress(),
                              vmNatRule.getExternalPort(),
                              vmNatRule.getInternalPort(),
                              vmNatRule.getProtocol(),
                              vmName,
                              vmNatRule.getVmNicId());
      }
      return null;
   }

   /**
    * Exact match on the vApp-scoped local id; the first matching VM wins, and the result is null
    * when none matches.
    */
   private static String getVmName(String vAppScopedVmId, List<VmType> vms) {
      return vms.stream()
                .filter(vm -> vm.getVAppScopedLocalId().equals(vAppScopedVmId))
                .map(EntityType::getName)
                .findFirst().orElse(null);
   }

   /**
    * Inverse of getVmName, matching the VM name exactly and case-sensitively. When two VMs share a
    * name, the first one's id is used.
    */
   private static String getVAppScopedLocalId(String vmName, List<VmType> vms) {
      Optional<VmType> vm = vms.stream()
                               .filter(v -> v.getName().equals(vmName))
                               .findFirst();
      if (vm.isPresent()) {
         return vm.get().getVAppScopedLocalId();
      }
      return null;
   }

   /**
    * Both a null lookup result and any exception give an empty Optional. Either case is logged
    * only at debug level, so callers get no reason.
    */
   static Optional<String> getOrgVdcNetworkName(LocalVcloudInventoryService vcloudInventoryService, String orgVdcNetworkId) {
      String name;
      try {
         NetworkInfo orgVdcNetwork = vcloudInventoryService.getNetwork(orgVdcNetworkId);
         if (orgVdcNetwork == null) {
            log.debug("Cannot find the given org vdc network with id {}", orgVdcNetworkId);
            return Optional.empty();
         }
         name = orgVdcNetwork.name;
         return Optional.of(name);
      } catch (Exception e) {
         log.debug("Cannot find the given org vdc network with id {}", orgVdcNetworkId);
         return Optional.empty();
      }
   }

   /**
    * Checks that ipAddress fits the scopes the named network will have at the destination. Null,
    * empty or "none" names are not checked. An unmapped name must be a destination org vdc network
    * with ranges on every subnet, or MissingNetworkException is thrown. A mapped network that ends
    * up bridged is checked against its org vdc network's subnets. Any other mapped network is
    * checked against the source network's own scopes.
    */
   public static void validateNetworkIpScopes(String networkName,
                                        Map<String, VAppNetworkDescriptor> sourceNetworksMap,
                                        Map<String, VAppNetworkSettings.VAppNetworkMapping> networkMappingsMap,
                                        Map<String, NetworkInfo> destOrgVdcNetworksMap,
                                        String vdcNetworkProviderType,
                                        String ipAddress) {
      if (networkName == null || networkName.isEmpty() || networkName.equalsIgnoreCase(VCD_NONE_NETWORK_NAME)) {
         return;
      }

      List<IpScope> ipScopes = new ArrayList<>();
      {
         // Mappings are keyed by source vApp network name.
         VAppNetworkSettings.VAppNetworkMapping mapping = networkMappingsMap.get(networkName);
         if (mapping == null) {
            // An unmapped name is looked up directly among the destination org vdc networks, so it
            // is expected to name one.
            NetworkInfo destOrgVdcNetwork = destOrgVdcNetworksMap.get(networkName);
            if (!vdcNetworkHasIpRanges(destOrgVdcNetwork)) {
               throw new MissingNetworkException(networkName);
            }
            destOrgVdcNetwork.subnets.forEach(subnet -> ipScopes.add(toIpScope(subnet)));
            NetworkingUtil.validateIpOnNetwork(networkName, ipScopes, ipAddress);
         } else {
            // A mapped name must also appear among the source networks, since its fence mode and
            // scopes are read below.
            VAppNetworkDescriptor sourceNetworkDescriptor = sourceNetworksMap.get(networkName);
            // createNetworkConfig is called here only for its fence-mode decision; the URI feeds
            // just the parent href, which this method never reads. For example, an isolated source
            // network mapped to org vdc network web becomes bridged and is checked against web's
            // subnets.
            NetworkConfigurationType networkConfig = createNetworkConfig(sourceNetworkDescriptor.fenceMode, mapping, URI.create("https://localhost"));
            String resultNetworkFenceMode = networkConfig.getFenceMode();
            if (resultNetworkFenceMode.equals(BRIDGED_FENCE_MODE)) {
               // Looked up by the mapped org vdc network's name, not by the vApp network name.
               NetworkInfo destOrgVdcNetwork = destOrgVdcNetworksMap.get(mapping.destinationOrgVdcNetwork.name);
               // If the org vdc network is absent, or any of its subnets lacks ranges, no check is
               // made on this path and nothing is thrown.
               if (vdcNetworkHasIpRanges(destOrgVdcNetwork)) {
                  destOrgVdcNetwork.subnets.forEach(subnet -> ipScopes.add(toIpScope(subnet)));
                  NetworkingUtil.validateIpOnNetwork(networkName, ipScopes, ipAddress);
               }
            } else {
               // Isolated or natRouted results keep the source scopes, so the address is checked
               // against those. A mapping with no destination org vdc network also lands here, as
               // isolated.
               ipScopes.addAll(sourceNetworkDescriptor.ipScopes);
               NetworkingUtil.validateIpOnNetwork(networkName, ipScopes, ipAddress);
            }
         }
      }
   }

   static boolean vdcNetworkHasIpRanges(NetworkInfo destOrgVdcNetwork) {
      // Requires every subnet to have non-null ranges. A network with no subnets passes, because
      // allMatch on an empty stream is true, and then contributes no scopes.
      return destOrgVdcNetwork != null && destOrgVdcNetwork.subnets.stream().allMatch(x -> x.ipRanges != null);
   }

   /**
    * Builds a bridged config for an extra org vdc network: the vApp network takes the org vdc
    * network's name, gets a parent reference built from its id, and has no IP scopes.
    */
   static VAppNetworkConfigurationType createBridgedVAppNetworkConfig(OrgVdcNetwork orgVdcNetwork, URI baseUri) {
      NetworkConfigurationType networkConfig = new NetworkConfigurationType();
      networkConfig.setParentNetwork(createParentNetworkReference(baseUri, orgVdcNetwork.id));
      networkConfig.setFenceMode(BRIDGED_FENCE_MODE);

      VAppNetworkConfigurationType vAppNetworkConfig = new VAppNetworkConfigurationType();
      vAppNetworkConfig.setNetworkName(orgVdcNetwork.name);
      vAppNetworkConfig.setConfiguration(networkConfig);

      return vAppNetworkConfig;
   }

   /**
    * Decides the fence mode. A mapped network that is isolated, null or empty becomes bridged. A
    * mapped network with any other mode keeps it; for example, natRouted mapped to org vdc network
    * X stays natRouted with parent X. An unmapped network, or a mapping with no destination,
    * becomes isolated with no parent reference.
    */
   static NetworkConfigurationType createNetworkConfig(String sourceNetworkFenceMode, 
                                                       VAppNetworkMapping networkMapping, 
                                                       URI baseUri) {
      NetworkConfigurationType networkConfig = new NetworkConfigurationType();
      OrgVdcNetwork destOrgVdcNetwork = networkMapping != null ? networkMapping.destinationOrgVdcNetwork : null;
      if (destOrgVdcNetwork != null) {
         networkConfig.setParentNetwork(createParentNetworkReference(baseUri, destOrgVdcNetwork.id));         
         // an isolated or unspecified source network becomes bridged when mapped to an org vdc network
         if (ISOLATED_FENCE_MODE.equals(sourceNetworkFenceMode) || StringUtils.isEmpty(sourceNetworkFenceMode)) {
            networkConfig.setFenceMode(BRIDGED_FENCE_MODE);
         } else {
            networkConfig.setFenceMode(sourceNetworkFenceMode);
         }
      } else {
         // An isolated network gets no parent reference, so the base URI is unused on this path.
         networkConfig.setFenceMode(ISOLATED_FENCE_MODE);
      }
      return networkConfig;
   }

   static VAppNetworkConfigurationType createVAppNetworkConfig(VAppNetworkDescriptor sourceNetwork,
                                                               VAppNetworkMapping networkMapping,
                                                               URI baseUri) {
      // The fence mode is decided first because both the vApp network's name and its IP scopes
      // depend on it.
      NetworkConfigurationType networkConfig = createNetworkConfig(sourceNetwork.fenceMode, networkMapping, baseUri);

      String vAppNetworkName = sourceNetwork.name;
      // A bridged result is renamed to the destination org vdc network's name. For example, source
      // app-net mapped to org-net becomes vApp network org-net. Bridged is returned only when a
      // mapping with a destination exists, so networkMapping is non-null whenever the first test
      // passes.
      if (BRIDGED_FENCE_MODE.equals(networkConfig.getFenceMode()) && networkMapping.destinationOrgVdcNetwork != null) {
         vAppNetworkName = networkMapping.destinationOrgVdcNetwork.name;
      }

      // add ipScopes
      if (!BRIDGED_FENCE_MODE.equals(networkConfig.getFenceMode())) {
         // Non-bridged networks reproduce the source scopes, including gateway, netmask, DNS,
         // ranges and allocated addresses. A source with no scopes leaves IpScopes unset.
         if (!sourceNetwork.ipScopes.isEmpty()) {
            networkConfig.setIpScopes(new IpScopesType());
            for (IpScope ipScope : sourceNetwork.ipScopes) {
               networkConfig.getIpScopes().getIpScope().add(toIpScopeType(ipScope));
            }
         }

         // populate DHCP service if present
         if (sourceNetwork.dhcpService != null) {
            // Features are created fresh, and DHCP is the only service added at creation. Firewall
            // and NAT services are added later by updateVAppNetworkServices.
            networkConfig.setFeatures(new NetworkFeaturesType());
            ObjectFactory objectFactory = new ObjectFactory();
            List<JAXBElement<? extends NetworkServiceType>> networkServices = networkConfig.getFeatures().getNetworkService();
            networkServices.add(objectFactory.createDhcpService(toDhcpServiceType(sourceNetwork.dhcpService)));
         }
      }

      VAppNetworkConfigurationType vAppNetworkConfig = new VAppNetworkConfigurationType();
      // The name chosen above is what updateVAppNetworks compares against current networks and
      // what updateVAppNetworkConfig matches source names to.
      vAppNetworkConfig.setNetworkName(vAppNetworkName);
      vAppNetworkConfig.setConfiguration(networkConfig);

      return vAppNetworkConfig;
   }

   /**
    * Builds a scope from an org vdc subnet with only gateway, netmask and ranges set. Here it
    * feeds validateNetworkIpScopes, whose callers first check through vdcNetworkHasIpRanges that
    * subnet.ipRanges is non-null.
    */
   static IpScope toIpScope(Subnet subnet) {
      List<VAppNetworkDescriptor.IpRange> ipRanges = subnet.ipRanges.stream()
                                                                     .map(ipr -> new VAppNetworkDescriptor.IpRange(ipr.startAddress, ipr.endAddress))
                                                                     .collect(Collectors.toList());
      return new IpScope(null, subnet.gateway, toNetmask(subnet.gateway, subnet.prefixLength),
                         null, null, null, null, ipRanges, null);
   }

   /**
    * Always sets an IpRanges and an AllocatedIpAddresses element, left empty when the scope has
    * none. ipScope.ipRanges must be non-null; toIpScope(IpScopeType) supplies an empty list, so
    * scopes read from vCloud meet this.
    */
   static IpScopeType toIpScopeType(IpScope ipScope){
      IpRangesType vcdIpRanges = new IpRangesType();
      vcdIpRanges.getIpRange().addAll(ipScope.ipRanges.stream().map(ipRange -> {
         IpRangeType vcdIpRange = new IpRangeType();
         vcdIpRange.setStartAddress(ipRange.startAddress);
         vcdIpRange.setEndAddress(ipRange.endAddress);
         return vcdIpRange;
      }).collect(Collectors.toList()));

      IpAddressesType vcdIpAddresses = new IpAddressesType();
      if (ipScope.allocatedIpAddresses != null) {
         vcdIpAddresses.getIpAddress().addAll(ipScope.allocatedIpAddresses);
      }

      IpScopeType vcdIpScope = new IpScopeType();
      vcdIpScope.setGateway(ipScope.gateway);
      vcdIpScope.setNetmask(ipScope.netmask);
      vcdIpScope.setDns1(ipScope.primaryDns);
      vcdIpScope.setDns2(ipScope.secondaryDns);
      vcdIpScope.setDnsSuffix(ipScope.dnsSuffix);
      vcdIpScope.setIsEnabled(ipScope.isEnabled);
      vcdIpScope.setIpRanges(vcdIpRanges);
      vcdIpScope.setAllocatedIpAddresses(vcdIpAddresses);
      vcdIpScope.setIsInherited(ipScope.isInherited);
      return vcdIpScope;
   }

   static String toNetmask(String gateway, Integer prefixLength) {
      String cidr = gateway + "/" + prefixLength.toString();
      SubnetUtils utils = new SubnetUtils(cidr);
      return utils.getInfo().getNetmask();
   }

   /**
    * The IP range element is built only if the source has one. All other DHCP fields are copied as
    * they are, nulls included.
    */
   protected static DhcpServiceType toDhcpServiceType(DhcpService dhcpService) {
      IpRangeType vcdIpRange = null;

      if (dhcpService.ipRange != null) {
         vcdIpRange = new IpRangeType();
         vcdIpRange.setStartAddress(dhcpService.ipRange.startAddress);
         vcdIpRange.setEndAddress(dhcpService.ipRange.endAddress);
      }

      DhcpServiceType vcdDhcpService = new DhcpServiceType();
      vcdDhcpService.setIsEnabled(dhcpService.isEnabled);
      vcdDhcpService.setDefaultLeaseTime(dhcpService.defaultLeaseTime);
      vcdDhcpService.setMaxLeaseTime(dhcpService.maxLeaseTime);
      vcdDhcpService.setIpRange(vcdIpRange);
      vcdDhcpService.setRouterIp(dhcpService.routerIp);
      vcdDhcpService.setSubMask(dhcpService.subMask);
      vcdDhcpService.setPrimaryNameServer(dhcpService.primaryNameServer);
      vcdDhcpService.setSecondaryNameServer(dhcpService.secondaryNameServer);
      vcdDhcpService.setDomainName(dhcpService.domainName);

      return vcdDhcpService;
   }

   /**
    * Service-level flags only; rules are filled in separately by updateFirewallRules.
    */
   private static FirewallServiceType createFirewallServiceType(FirewallService firewallService) {
      FirewallServiceType vcdFirewallService = new FirewallServiceType();
      vcdFirewallService.setDefaultAction(firewallService.defaultAction);
      vcdFirewallService.setLogDefaultAction(firewallService.logDefaultAction);
      vcdFirewallService.setIsEnabled(firewallService.isEnabled);
      return vcdFirewallService;
   }

   /**
    * Copies every scalar field. Protocols are set only when present, and VM selections only with a
    * resolved destination id, so an unresolved selection is left unset rather than pointing at a
    * source id.
    */
   private static FirewallRuleType createFirewallRuleType(FirewallRule firewallRule,
                                                          String sourceVAppScopedVmId,
                                                          String destinationVAppScopedVmId) {
      FirewallRuleType vcdFirewallRule = new FirewallRuleType();
      vcdFirewallRule.setId(firewallRule.id);
      vcdFirewallRule.setIsEnabled(firewallRule.isEnabled);
      vcdFirewallRule.setMatchOnTranslate(firewallRule.matchOnTranslate);
      vcdFirewallRule.setDescription(firewallRule.description);
      vcdFirewallRule.setPolicy(firewallRule.policy);
      vcdFirewallRule.setIcmpSubType(firewallRule.icmpSubType);
      vcdFirewallRule.setPort(firewallRule.port);
      vcdFirewallRule.setDestinationPortRange(firewallRule.destinationPortRange);
      vcdFirewallRule.setDestinationIp(firewallRule.destinationIp);
      vcdFirewallRule.setSourcePort(firewallRule.sourcePort);
      vcdFirewallRule.setSourcePortRange(firewallRule.sourcePortRange);
      vcdFirewallRule.setSourceIp(firewallRule.sourceIp);
      vcdFirewallRule.setDirection(firewallRule.direction);
      vcdFirewallRule.setEnableLogging(firewallRule.enableLogging);

      if (firewallRule.protocol != null) {
         vcdFirewallRule.setProtocols(createFirewallRuleProtocol(firewallRule.protocol));
      }
      if (firewallRule.sourceVm != null && sourceVAppScopedVmId != null) {
         vcdFirewallRule.setSourceVm(createVmSelectionType(firewallRule.sourceVm, sourceVAppScopedVmId));
      }
      if (firewallRule.destinationVm != null && destinationVAppScopedVmId != null) {
         vcdFirewallRule.setDestinationVm(createVmSelectionType(firewallRule.destinationVm, destinationVAppScopedVmId));
      }
      return vcdFirewallRule;
   }

   /**
    * The id comes from the destination lookup; the NIC id and IP type are copied.
    */
   private static VmSelectionType createVmSelectionType(VmSelection vmSelection, String vAppScopedVmId) {
      VmSelectionType vcdVmSelection = new VmSelectionType();
      vcdVmSelection.setVAppScopedVmId(vAppScopedVmId);
      vcdVmSelection.setVmNicId(vmSelection.vmNicId);
      vcdVmSelection.setIpType(vmSelection.ipType);
      return vcdVmSelection;
   }

   /**
    * Copies the flags and the other-protocol value one for one.
    */
   private static FirewallRuleProtocols createFirewallRuleProtocol(FirewallRuleProtocol firewallRuleProtocol) {
      FirewallRuleProtocols vcdFirewallRuleProtocol = new FirewallRuleProtocols();
      vcdFirewallRuleProtocol.setUdp(firewallRuleProtocol.udp);
      vcdFirewallRuleProtocol.setTcp(firewallRuleProtocol.tcp);
      vcdFirewallRuleProtocol.setIcmp(firewallRuleProtocol.icmp);
      vcdFirewallRuleProtocol.setAny(firewallRuleProtocol.any);
      vcdFirewallRuleProtocol.setOther(firewallRuleProtocol.other);
      return vcdFirewallRuleProtocol;
   }

   /**
    * Mappings are keyed by source network name, so two mappings for the same source name make
    * Collectors.toMap throw IllegalStateException. Source networks with no mapping get null and
    * become isolated in createNetworkConfig.
    */
   static List<VAppNetworkConfigurationType> createVAppNetworkConfigs(List<VAppNetworkDescriptor> sourceNetworks,
                                                                       List<VAppNetworkMapping> networkMappings,
                                                                       List<OrgVdcNetwork> orgVdcNetworks,
                                                                       URI baseUri) {
      Map<String, VAppNetworkMapping> networkMappingsMap = networkMappings.stream()
                                                                        .collect(Collectors.toMap(mapping -> mapping.sourceNetworkName, Function.identity()));
      // convert existing vapp networks
      List<VAppNetworkConfigurationType> vAppNetworks = sourceNetworks.stream()
                                                                       .map(sourceNetwork -> createVAppNetworkConfig(sourceNetwork,
                                                                                                                     networkMappingsMap.get(sourceNetwork.name),
                                                                                                                     baseUri))
                                                                       .collect(Collectors.toList());

      // create new bridged vapp networks from the given org vdc networks
      List<VAppNetworkConfigurationType> newBridgedVAppNetworks = orgVdcNetworks.stream()
                                                                                  .map(orgVdcNetwork -> createBridgedVAppNetworkConfig(orgVdcNetwork, baseUri))
                                                                                  .collect(Collectors.toList());

      // merge existing and new vapp networks removing duplicates
      Map<String, VAppNetworkConfigurationType> map = new LinkedHashMap<>();
      // LinkedHashMap keeps first-insertion order but stores the last value for a repeated key.
      // For example, two source networks both mapped to org-net yield one org-net entry at the
      // first one's position, holding the second one's config.
      vAppNetworks.stream().forEach(vAppNetwork -> map.put(vAppNetwork.getNetworkName(), vAppNetwork));
      // Extra bridged networks are dropped only when their name is already used by a converted
      // source network. Two extra org vdc networks with the same name are both kept.
      newBridgedVAppNetworks = newBridgedVAppNetworks.stream()
            .filter(network -> !map.containsKey(network.getNetworkName()))
            .collect(Collectors.toList());

      // Converted source networks come first, followed by the surviving extra bridged networks in
      // input order.
      List<VAppNetworkConfigurationType> result = new ArrayList<>(map.values());
      result.addAll(newBridgedVAppNetworks);
      return result;
   }

   /**
    * Read direction, one vApp network at a time. The configuration's IpScopes element is
    * dereferenced directly, so it must be present. The VM list only serves to turn rule VM ids
    * into names.
    */
   static VAppNetworkDescriptor toVAppNetworkDescriptor(VAppNetworkConfigurationType vcloudVAppNetworkConfig, List<VmType> vms) {
      NetworkConfigurationType vAppNetwork = vcloudVAppNetworkConfig.getConfiguration();
      String networkName = vcloudVAppNetworkConfig.getNetworkName();
      ReferenceType parentNetwork = vAppNetwork.getParentNetwork();
      String fenceMode = vAppNetwork.getFenceMode();
      List<IpScope> ipScopes = vAppNetwork.getIpScopes().getIpScope().stream()
               .map(scope -> toIpScope(scope))
               .collect(Collectors.toList());
      // Router info is optional; only its external IP is kept, and it is null when router info is
      // absent.
      RouterInfoType routerInfo = vAppNetwork.getRouterInfo();
      DhcpService dhcpService = null;
      FirewallService firewallService = null;
      NatService natService = null;

      // populate DHCP, firewall and NAT services if present
      NetworkFeaturesType vAppNetworkFeatures = vAppNetwork.getFeatures();
      if (vAppNetworkFeatures != null && vAppNetworkFeatures.getNetworkService() != null) {
         List<JAXBElement<? extends NetworkServiceType>> networkServices = vAppNetworkFeatures.getNetworkService();
         // If a service type appears more than once, the last element of that type wins. Service
         // types other than these three are ignored.
         for (JAXBElement<? extends NetworkServiceType> element : networkServices) {
            NetworkServiceType networkService = element.getValue();
            if (networkService instanceof DhcpServiceType) {
               dhcpService = toDhcpService((DhcpServiceType) networkService);
            }
            if (networkService instanceof FirewallServiceType) {
               firewallService = toFirewallService((FirewallServiceType) networkService, vms);
            }
            if (networkService instanceof NatServiceType) {
               natService = toNatService((NatServiceType) networkService, vms);
            }
         }
      }

      // The parent network's URN is reduced to an id with VcdApiUtil, and its name is copied. Both
      // are null when there is no parent.
      return new VAppNetworkDescriptor(networkName,
                                       parentNetwork != null ? VcdApiUtil.urn2id(parentNetwork.getId()) : null,
                                       parentNetwork != null ? parentNetwork.getName() : null,
                                       fenceMode,
                                       ipScopes,
                                       dhcpService,
                                       firewallService,
                                       natService,
                                       routerInfo != null ? routerInfo.getExternalIp() : null);
   }

   /**
    * Missing ranges or allocated addresses become empty lists, so toIpScopeType can later iterate
    * ipRanges without a null check.
    */
   static IpScope toIpScope(IpScopeType vcdIpScope) {
      List<VAppNetworkDescriptor.IpRange> ipRanges = Collections.emptyList();
      if (vcdIpScope.getIpRanges() != null) {
         ipRanges = vcdIpScope.getIpRanges().getIpRange().stream()
                              .map(r -> new VAppNetworkDescriptor.IpRange(r.getStartAddress(), r.getEndAddress()))
                              .collect(Collectors.toList());
      }
      List<String> allocatedIpAddresses = Collections.emptyList();
      if (vcdIpScope.getAllocatedIpAddresses() != null) {
         allocatedIpAddresses = vcdIpScope.getAllocatedIpAddresses().getIpAddress();
      }
      return new IpScope(vcdIpScope.isIsInherited(),
                         vcdIpScope.getGateway(),
                         vcdIpScope.getNetmask(),
                         vcdIpScope.getDns1(),
                         vcdIpScope.getDns2(),
                         vcdIpScope.getDnsSuffix(),
                         vcdIpScope.isIsEnabled(),
                         ipRanges,
                         allocatedIpAddresses);
   }

   /**
    * The range is null when vCloud has none; the other fields are copied one to one.
    */
   static DhcpService toDhcpService(DhcpServiceType vcdDhcpService) {
      VAppNetworkDescriptor.IpRange ipRange = null;
      if (vcdDhcpService.getIpRange() != null) {
         ipRange = new VAppNetworkDescriptor.IpRange(vcdDhcpService.getIpRange().getStartAddress(),
                                                     vcdDhcpService.getIpRange().getEndAddress());
      }
      return new DhcpService(vcdDhcpService.isIsEnabled(),
                             vcdDhcpService.getDefaultLeaseTime(),
                             vcdDhcpService.getMaxLeaseTime(),
                             ipRange,
                             vcdDhcpService.getRouterIp(),
                             vcdDhcpService.getSubMask(),
                             vcdDhcpService.getPrimaryNameServer(),
                             vcdDhcpService.getSecondaryNameServer(),
                             vcdDhcpService.getDomainName());
   }

   /**
    * Each rule records its zero-based index in vCloud order as its position. For example, three
    * rules get positions 0, 1 and 2, which updateFirewallRules later sorts by, preserving the
    * order.
    */
   static FirewallService toFirewallService(FirewallServiceType vcdFirewallService, List<VmType> vms) {
      List<FirewallRule> firewallRules = new ArrayList<>();

      List<FirewallRuleType> vcdFirewallRules = vcdFirewallService.getFirewallRule();
      for (int i = 0; i < vcdFirewallRules.size(); i++) {
         firewallRules.add(createFirewallRule(vcdFirewallRules.get(i), vms, i));
      }
      return new FirewallService(vcdFirewallService.getDefaultAction(),
                                 vcdFirewallService.isLogDefaultAction(),
                                 vcdFirewallService.isIsEnabled(),
                                 firewallRules);
   }

   /**
    * Destination and source VM selections are converted separately. Either one becomes null when
    * absent, and has a null VM name when its id matches no VM.
    */
   private static FirewallRule createFirewallRule(FirewallRuleType firewallRule,
                                                  List<VmType> vms,
                                                  Integer position) {
      return new FirewallRule(firewallRule.getId(),
                              position,
                              firewallRule.isIsEnabled(),
                              firewallRule.isMatchOnTranslate(),
                              firewallRule.getDescription(),
                              firewallRule.getPolicy(),
                              createFirewallRuleProtocol(firewallRule.getProtocols()),
                              firewallRule.getIcmpSubType(),
                              firewallRule.getPort(),
                              firewallRule.getDestinationPortRange(),
                              firewallRule.getDestinationIp(),
                              createVmSelection(firewallRule.getDestinationVm(), vms),
                              firewallRule.getSourcePort(),
                              firewallRule.getSourcePortRange(),
                              firewallRule.getSourceIp(),
                              createVmSelection(firewallRule.getSourceVm(), vms),
                              firewallRule.getDirection(),
                              firewallRule.isEnableLogging());
   }

   /**
    * Returns null when the rule has no protocols element.
    */
   private static FirewallRuleProtocol createFirewallRuleProtocol(FirewallRuleProtocols firewallRuleProtocol) {
      return firewallRuleProtocol != null ? new FirewallRuleProtocol(firewallRuleProtocol.isTcp(),
                                                                     firewallRuleProtocol.isUdp(),
                                                                     firewallRuleProtocol.isIcmp(),
                                                                     firewallRuleProtocol.isAny(),
                                                                     firewallRuleProtocol.getOther()) : null;
   }

   /**
    * Returns null when there is no selection. The NIC id and IP type are kept even when the VM
    * name cannot be resolved.
    */
   private static VmSelection createVmSelection(VmSelectionType vmSelection, List<VmType> vms) {
      if (vmSelection != null) {
         String vmName = null;
         if (vms != null && !vms.isEmpty()) {
            vmName = getVmName(vmSelection.getVAppScopedVmId(), vms);
         }
         return new VmSelection(vmName, vmSelection.getVmNicId(), vmSelection.getIpType());
      }
      return null;
   }

   /**
    * Maps each requested source network name to the name it should use among the current vApp
    * networks. Two mappings sharing a source name make Collectors.toMap throw
    * IllegalStateException. For example, {app-net} with app-net→org-net gives org-net when only
    * org-net exists, and app-net when app-net exists too.
    */
   static Map<String, String> resolveVAppNetworkNames(Set<String> vAppNetworkNames,
                                                      List<VAppNetworkMapping> mappings,
                                                      List<String> currentVAppNetworkNames) {
      Map<String, VAppNetworkMapping> networkNameToMapping = mappings.stream()
                                                                     .collect(Collectors.toMap(mapping -> mapping.sourceNetworkName, mapping -> mapping));
      return vAppNetworkNames.stream()
                             .collect(Collectors.toMap(name -> name,
                                                       name -> resolveVAppNetworkName(name, networkNameToMapping.get(name), currentVAppNetworkNames)));
   }

   /**
    * Precedence: an exact match on the requested name wins, then an exact match on the mapped org
    * vdc network's name, and otherwise an empty string. For example, current [org-net] with
    * request app-net mapped to org-net returns org-net, while current [] returns "".
    */
   static String resolveVAppNetworkName(String vAppNetworkName,
                                        VAppNetworkMapping mapping,
                                        List<String> currentVAppNetworkNames) {
      if (vAppNetworkName == null) {
         return null;
      }
      Optional<String> matchedVAppNetwork = currentVAppNetworkNames.stream()
                                                                   .filter(network -> network.equals(vAppNetworkName))
                                                                   .findAny();
      Optional<String> matchedNewVAppNetwork = Optional.empty();
      if (mapping != null && mapping.destinationOrgVdcNetwork != null) {
         String newVAppNetworkName = mapping.destinationOrgVdcNetwork.name;
         matchedNewVAppNetwork = currentVAppNetworkNames.stream()
                                                        .filter(network -> network.equals(newVAppNetworkName))
                                                        .findAny();
      }

      if (matchedVAppNetwork.isPresent()) {
         return matchedVAppNetwork.get();
      }

      if (matchedNewVAppNetwork.isPresent()) {
         return matchedNewVAppNetwork.get();
      }
      return ""; // no vApp network with the given or mapped name
   }

   /**
    * Only the href is set: the base URI string followed by "/network/" and the id. No name, id or
    * type is put on the reference.
    */
   private static ReferenceType createParentNetworkReference(URI baseUri, String networkId) {
      ReferenceType parentNetworkRef = new ReferenceType();
      parentNetworkRef.setHref(baseUri.toString() + "/network/" + networkId);
      return parentNetworkRef;
   }
}
