package com.vmware.h4.replicator.monitoring.vc.host;

import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.replication.util.NfcHostManagerService;
import com.vmware.h4.replicator.vc.monitoring.EntityInfo;
import com.vmware.h4.replicator.vc.monitoring.VimPCEntityRefresher;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.SslThumbprintInfo;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vlsi.client.VlsiSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Used to poll VC for Host info that only requires one round of property retrievals for Host VIM objects.
 * Provides static view of one Host's, i.e. everything returned is assumed valid until the next refresh.
 */
public class VimPCHostRefresher extends VimPCEntityRefresher<HostEntityInfo> implements HostRefresher {

   private static final String CONNECTION_STATE_PROPERTY_PATH = "runtime.connectionState";
   private static final String HOST_CERTIFICATE_PROPERTY_PATH = "config.certificate";
   private static final String SSL_THUMBPRINT_DATA_PROPERTY_PATH = "config.sslThumbprintData";
   private static final String HOST_NETWORK_CONFIG_PROPERTY_PATH = "config.virtualNicManagerInfo.netConfig";
   /**
    * toHostEntityInfo matches returned properties by these exact strings; a path changed here must
    * be changed there too.
    */
   private static final String[] HOST_PROPERTIES = {
      CONNECTION_STATE_PROPERTY_PATH, HOST_CERTIFICATE_PROPERTY_PATH,
      SSL_THUMBPRINT_DATA_PROPERTY_PATH, HOST_NETWORK_CONFIG_PROPERTY_PATH
   };
   
   // the NIC types we care about
   private static final VirtualNicManager.NicType[] ELIGIBLE_NIC_TYPES = {
      VirtualNicManager.NicType.management,
      VirtualNicManager.NicType.vSphereReplicationNFC
   };

   /**
    * Only constructor that assigns the pageSize to PropertyCollector method calls that receive multiple objects and properties
    */
   public VimPCHostRefresher(int pageSize) {
      super(pageSize);
   }

   /**
    * Filter spec needed to retrieve needed Host property states in one Collect(Properties) round.
    */
   @Override
   protected PropertyCollector.FilterSpec getFilterSpec(List<ManagedObjectReference> refs) {
      PropertyCollector.FilterSpec spec = new PropertyCollector.FilterSpec();
      // Refs that no longer exist are reported in the result's missing set instead of failing the
      // whole retrieval.
      spec.setReportMissingObjectsInResults(true);

      List<PropertyCollector.ObjectSpec> objSpecList = new ArrayList<>();
      for (ManagedObjectReference hostRef : refs) {
         PropertyCollector.ObjectSpec objSpec = new PropertyCollector.ObjectSpec(hostRef, false,
               new PropertyCollector.SelectionSpec[0]);
         objSpecList.add(objSpec);
      }
      // An empty ref list yields null rather than a spec with no objects.
      if (objSpecList.isEmpty())
        return null;
      spec.setObjectSet(objSpecList.toArray(new PropertyCollector.ObjectSpec[0]));

      PropertyCollector.PropertySpec propSet = new PropertyCollector.PropertySpec();
      propSet.setType(pcUtil.getTypeName(HostSystem.class));
      propSet.setPathSet(HOST_PROPERTIES);
      spec.setPropSet(new PropertyCollector.PropertySpec[]{propSet});
      return spec;
   }

   @Override
   protected List<HostEntityInfo> toEntityInfos(VlsiSettings conSettings,
                                                PropertyCollector.RetrieveResult rr) {
      // One info per returned object; missing objects are reported without properties and skipped.
      List<HostEntityInfo> hostInfos = new ArrayList<>(rr.objects.length);
      for (PropertyCollector.ObjectContent oc: rr.objects) {
         if (oc.getPropSet() == null) {
            continue;
         }
         hostInfos.add(toHostEntityInfo(conSettings, oc));
      }
      return hostInfos;
   }

   /**
    * Constructs a HostEntityInfo for the given Host property set.
    */
   protected HostEntityInfo toHostEntityInfo(VlsiSettings conSettings, PropertyCollector.ObjectContent oc) {
      // Stays null if the property is not returned.
      HostSystem.ConnectionState connectionState = null;
      List<SslThumbprintInfo> trustedThumbprints = new ArrayList<>();
      byte[] hostCertificate = null;
      VirtualNicManager.NetConfig[] netConfig = null;
      
      // collect properties of potential interest
      for (DynamicProperty prop : oc.getPropSet()) {
         if (prop.getName().equals(CONNECTION_STATE_PROPERTY_PATH)) {
            connectionState = (HostSystem.ConnectionState) prop.getVal();
         } else if (prop.getName().equals(SSL_THUMBPRINT_DATA_PROPERTY_PATH)) {
            // Entries from all matching properties accumulate; filtering happens below.
            trustedThumbprints.addAll(Arrays.asList((SslThumbprintInfo[]) prop.getVal()));
         } else if (prop.getName().equals(HOST_CERTIFICATE_PROPERTY_PATH)) {
            hostCertificate = (byte[]) prop.getVal();
         } else if (prop.getName().equals(HOST_NETWORK_CONFIG_PROPERTY_PATH)) {
        	 // Stays null when absent; getHostIps turns null into an empty list.
        	 netConfig = (VirtualNicManager.NetConfig[]) prop.getVal();
         }
      }

      // only thumbprints with the expected owner tag and principal are added to HostEntityInfo
      return new HostEntityInfo(new EntityInfo.EntityKey(conSettings, oc.getObj()),
                                connectionState,
                                trustedThumbprints.stream()
                                                  .filter(th -> th.ownerTag != null && th.ownerTag.equals(hostManagerService.getSslThumbprintOwnerTag()) && 
                                                		  th.principal.equals(hostManagerService.getSslThumbprintPrincipal()))
                                                  .collect(Collectors.toList()).toArray(new SslThumbprintInfo[0]),
                                hostCertificate,
                                getHostIps(netConfig));
   }

   @Autowired
   protected NfcHostManagerService hostManagerService;
   
   @Autowired
   protected RuntimeConfig runtimeConfig;
   
   /**
    * @return the collection of IPs on the host that are eligible for use in replication
    */
   protected List<HostEntityInfo.HostIp> getHostIps(VirtualNicManager.NetConfig[] nwConfigArr) {
	   List<HostEntityInfo.HostIp> hostIps = new ArrayList<>();
	   // A null config array gives an empty mutable list.
	   if (nwConfigArr == null) {
		   return hostIps;
	   }
	   for (VirtualNicManager.NetConfig nwConfig : nwConfigArr) {
		   // IPs from each eligible config are appended in config order; duplicates across configs
		   // are kept.
		   hostIps.addAll(toHostIps(nwConfig));
	   }
	   
	   return hostIps;
   }
   
   /**
    * @return the IPs of the NICs of the given config, if its NIC type is eligible
    */
   protected List<HostEntityInfo.HostIp> toHostIps(VirtualNicManager.NetConfig nwConfig) {
      // Null configs and ineligible NIC types contribute nothing.
      if (nwConfig == null || !isNicTypeEligible(nwConfig)) {
    	  return Collections.emptyList();
      }
      
      VirtualNic[] nics = hostManagerService.getNics(nwConfig);
      if (nics == null) {
    	  return Collections.emptyList();
      }

      // Removes duplicate addresses across this config's NICs while keeping first-seen order.
      Set<String> addresses = new LinkedHashSet<>();
      
      // collect all the IP addresses from the NICs on the host
      Arrays.asList(nics).stream().forEach(nic -> addresses.addAll(hostManagerService.getNicAddresses(nic)));

      // The NIC type is a string compared to the enum name; every other eligible type, management
      // here, gives isNfc false.
      boolean isNfc = nwConfig.getNicType().equals(VirtualNicManager.NicType.vSphereReplicationNFC.name());      
      return addresses.stream()
    		          .map(addr -> new HostEntityInfo.HostIp(addr, isNfc))
    		          .collect(Collectors.toList());
   }
   
   /**
    * Returns true if the NIC type of the given config is eligible for replication
    */
   protected boolean isNicTypeEligible(VirtualNicManager.NetConfig nwConfig) {
	   for (VirtualNicManager.NicType nicType: ELIGIBLE_NIC_TYPES) {
		   // An unknown or null type string matches no name and yields false.
		   if (nicType.name().equals(nwConfig.getNicType())) {
			   return true;
		   }
	   }
	   
	   return false;
   }
}
