/*
 * Picks typed devices out of a VM's device array and turns Ethernet cards into NIC descriptions.
 * filterDevices is the shared filter that mapControllersByKey and filterDisks use to narrow the
 * array. toNicInfo builds on toExtendedNicInfo, which reads the network id and connection flags
 * from the card and gets its type from resolveNicType.
 */
package com.vmware.h4.replicator.util;

import com.vmware.h4.replicator.api.inventory.ExtendedNicInfo;
import com.vmware.h4.replicator.api.inventory.NicInfo;
import com.vmware.h4.replicator.api.inventory.NicType;
import com.vmware.vim.binding.vim.vm.device.VirtualController;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualE1000;
import com.vmware.vim.binding.vim.vm.device.VirtualE1000e;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualPCNet32;
import com.vmware.vim.binding.vim.vm.device.VirtualSriovEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualVmxnet;
import com.vmware.vim.binding.vim.vm.device.VirtualVmxnet2;
import com.vmware.vim.binding.vim.vm.device.VirtualVmxnet3;
import com.vmware.vim.binding.vim.vm.device.VirtualVmxnet3Vrdma;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
public class VirtualDeviceHelper {

   /**
    * Keys are device keys, and Collectors.toMap throws IllegalStateException if two controllers
    * share a key.
    */
   public Map<Integer, VirtualController> mapControllersByKey(VirtualDevice[] devices) {
      return filterDevices(devices, VirtualController.class)
              .collect(Collectors.toMap(x -> x.getKey(), x -> x));
   }

   public Stream<VirtualDisk> filterDisks(VirtualDevice[] devices) {
      return filterDevices(devices, VirtualDisk.class);
   }

   /**
    * isAssignableFrom also matches subclasses, so asking for VirtualController also returns its
    * subtypes. The cast is unchecked but holds because of the filter, and a null array element
    * fails on getClass.
    */
   public <T> Stream<T> filterDevices(VirtualDevice[] devices, Class<T> cls) {
      return Stream.of(devices)
              .filter(x -> cls.isAssignableFrom(x.getClass()))
              .map(x -> (T) x);
   }
   
   /**
    * Holds the same data as toExtendedNicInfo without the NIC type, and the network name is left
    * null.
    */
   public NicInfo toNicInfo(VirtualEthernetCard nic) {
       ExtendedNicInfo extendedNicInfo = toExtendedNicInfo(nic);
       
       return new NicInfo(extendedNicInfo.nicKey,
                          extendedNicInfo.macAddress,
                          extendedNicInfo.networkId,
                          /*networkName*/ null,
                          extendedNicInfo.isConnected,
                          extendedNicInfo.startConnected);
   }
   
   public ExtendedNicInfo toExtendedNicInfo(VirtualEthernetCard nic) {

      // The network id depends on the backing kind. A standard network gives its managed object
      // value, or null if it names none. A distributed port gives its port group key, and an
      // opaque network gives its id. Any other backing leaves it null.
      String networkId = null;
      if (nic.getBacking() instanceof VirtualEthernetCard.NetworkBackingInfo) {
         networkId = Optional.ofNullable(
                 ((VirtualEthernetCard.NetworkBackingInfo) nic.getBacking()).getNetwork()
         ).map(ManagedObjectReference::getValue).orElse(null);
      } else if (nic.getBacking() instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
         networkId = ((VirtualEthernetCard.DistributedVirtualPortBackingInfo) nic.getBacking()).getPort().getPortgroupKey();
      } else if (nic.getBacking() instanceof VirtualEthernetCard.OpaqueNetworkBackingInfo) {
         networkId = ((VirtualEthernetCard.OpaqueNetworkBackingInfo) nic.getBacking()).getOpaqueNetworkId();
      }
      // The connection flags stay null, not false, when the card has no connectable info, so
      // unknown can be told apart from disconnected.
      Boolean connected = null;
      Boolean startConnected = null;
      if (nic.getConnectable() != null) {
          connected = nic.connectable.connected;
          startConnected = nic.connectable.startConnected;
      }
      return new ExtendedNicInfo(nic.getKey(),
                                 nic.getMacAddress(),
                                 networkId,
                                 /*networkName*/ null,
                                 connected,
                                 startConnected,
                                 resolveNicType(nic));
   }

    public NicType resolveNicType(VirtualEthernetCard nic) {
        if (nic == null) {
            return null;
        }
        // Order matters because isAssignableFrom also accepts subclasses. The specific VMXNET
        // variants are tested before VirtualVmxnet, and VirtualVmxnet3Vrdma before VirtualVmxnet3,
        // so moving a broader test up would report a subtype as its parent.
        if (VirtualE1000.class.isAssignableFrom(nic.getClass())) {
            return NicType.E1000;
        } else if (VirtualE1000e.class.isAssignableFrom(nic.getClass())) {
            return NicType.E1000E;
        } else if (VirtualPCNet32.class.isAssignableFrom(nic.getClass())) {
            return NicType.VLANCE;
        } else if (VirtualSriovEthernetCard.class.isAssignableFrom(nic.getClass())) {
            return NicType.SRIOVETHERNETCARD;
        } else if (VirtualVmxnet3Vrdma.class.isAssignableFrom(nic.getClass())) {
            return NicType.VMXNET3_VRDMA;
        } else if (VirtualVmxnet3.class.isAssignableFrom(nic.getClass())) {
            return NicType.VMXNET3;
        } else if (VirtualVmxnet2.class.isAssignableFrom(nic.getClass())) {
            return NicType.VMXNET2;
        } else if (VirtualVmxnet.class.isAssignableFrom(nic.getClass())) {
            return NicType.VMXNET;
        }
        // A card class matched by none of the tests maps to UNKNOWN instead of failing.
        return NicType.UNKNOWN;
    }
}
