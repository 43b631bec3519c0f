/*
 * Builds a VirtualMachineDetails value from the vCloud OVF sections of a VM or a vApp template.
 * The two convenience overloads take the id, name, status, creation date, sections and compute
 * policy from their source object and pass them to the general overload. That overload finds the
 * virtual hardware and operating system sections and reads CPU count and memory from hardware
 * items selected by resource type. It maps NIC and disk items through mkNetwork and mkDisk.
 * Missing sections or unreadable item fields are logged and replaced by defaults such as -1, 0,
 * null or empty lists.
 */
package com.vmware.h4.cloud.vcloud;

import com.vmware.h4.cloud.api.model.VirtualMachineDetails;
import com.vmware.h4.cloud.api.model.VmDisk;
import com.vmware.h4.cloud.api.model.VmNetwork;
import com.vmware.vcloud.api.rest.schema.ovf.CimString;
import com.vmware.vcloud.api.rest.schema.ovf.MsgType;
import com.vmware.vcloud.api.rest.schema.ovf.OperatingSystemSectionType;
import com.vmware.vcloud.api.rest.schema.ovf.RASDType;
import com.vmware.vcloud.api.rest.schema.ovf.SectionType;
import com.vmware.vcloud.api.rest.schema.ovf.VirtualHardwareSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.ComputePolicyType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppTemplateType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;
import com.vmware.vcloud.client.Const;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class VmHardwareHelper {
	private static final Logger log = LoggerFactory.getLogger(VmHardwareHelper.class);
	/**
	 * The hardware item kind codes are compared as strings against each item's ResourceType value.
	 */
	public static final String CPU_RESOURCE_TYPE = "3";
	public static final String MEMORY_RESOURCE_TYPE = "4";
	public static final String NIC_RESOURCE_TYPE = "10";
	public static final String DISK_RESOURCE_TYPE = "17";
	/**
	 * Key looked up in a NIC connection's extra XML attributes; mkNetwork parses its value as a
	 * boolean to mark the primary NIC.
	 */
	public static final QName PRIMARY_NETWORK_CONNECTION = new QName("http://www.vmware.com/vcloud/v1.5", "primaryNetworkConnection");
	/**
	 * mkDisk reads a disk capacity only when the disk's quantity unit is exactly this string; any
	 * other unit leaves the capacity at -1.
	 */
	public static final String BYTES_QUANTITY_UNIT = "byte";

	/**
	 * Identity, status, encryption flag and creation date all come from the VM element itself.
	 */
	public VirtualMachineDetails getVirtualHardware(String vdcId, String vappId, boolean replicated, String replicationDestination, String vappName, VmType vm) {
		return getVirtualHardware(vdcId, vappId, replicated, replicationDestination, vappName, vm.getId(), vm.getName(), vm.getStatus(), vm.isEncrypted(), vm.getDateCreated(),
				vm.getSection(), vm.getComputePolicy());
	}
	/**
	 * The template type supplies no encryption flag here, so false is passed in its place.
	 */
	public VirtualMachineDetails getVirtualHardware( String vdcId, String vappId, boolean replicated, String replicationDestination, String vappName,  VAppTemplateType vappTemplate) {
		return getVirtualHardware(vdcId, vappId, replicated, replicationDestination, vappName, vappTemplate.getId(), vappTemplate.getName(), vappTemplate.getStatus(), false, vappTemplate.getDateCreated(),
				vappTemplate.getSection(), vappTemplate.getComputePolicy());
	}

	/**
	 * vappId and vmId are URNs that are shortened with urn2id, while vdcId is passed through
	 * unchanged. createdOn must be non-null because it is converted to epoch milliseconds. If
	 * several sections share a type, findAny may return any one of them.
	 */
	public VirtualMachineDetails getVirtualHardware(String vdcId, String vappId, boolean replicated, String replicationDestination, String vappName, String vmId, String vmName, int vmStatus, Boolean isEncrypted, XMLGregorianCalendar createdOn,
		    List<JAXBElement<? extends SectionType>> sections, ComputePolicyType computePolicy) {
		Optional<VirtualHardwareSectionType> hwSection = sections.stream().filter(section -> section.getValue() instanceof VirtualHardwareSectionType).map(section -> (VirtualHardwareSectionType) section.getValue()).findAny();
		if (!hwSection.isPresent()) {
			log.warn("VirtualHardwareSection not found for vdc {}, vapp {}, vm {}", vdcId, VcdApiUtil.urn2id(vappId), vmId);
		}
		log.trace("Found HW section for vm {} from vApp {} vdc {}", vmId, VcdApiUtil.urn2id(vappId), vdcId);

		Optional<OperatingSystemSectionType> osSection = sections.stream().filter(section -> section.getValue() instanceof OperatingSystemSectionType).map(section -> (OperatingSystemSectionType) section.getValue()).findAny();
		String guestOs = null;
		if (!osSection.isPresent()) {
			log.warn("OperatingSystemSection not found for vdc {}, vapp {}, vm {}", vdcId, VcdApiUtil.urn2id(vappId), vmId);
		} else {
			log.trace("Found GuestOS section {} for vm {} from vApp {} vdc {}", osSection, vmId, VcdApiUtil.urn2id(vappId), vdcId);
			MsgType description = osSection.get().getDescription();
			if (description != null) {
				guestOs = description.getValue();
				log.trace("Found guest os '{}'", guestOs);
			} else {
				log.debug("The os section doesn't contain guest os. Perhaps the vm was deleted?");
			}
		}

		// With no hardware section or no matching item, cpus and memoryMB become -1. Otherwise the
		// BigInteger quantity is narrowed with intValue; for example, a memory item with quantity
		// 4096 gives memoryMB 4096.
		int cpus = hwSection.flatMap(section -> getResourceByType(section, CPU_RESOURCE_TYPE).map(bi -> bi.intValue())).orElse(-1);
		int memoryMB = hwSection.flatMap(section -> getResourceByType(section, MEMORY_RESOURCE_TYPE).map(bi -> bi.intValue())).orElse(-1);
		// Each matching NIC or disk item becomes one list entry, in item order. An absent hardware
		// section gives empty lists.
		List<VmNetwork> nics = hwSection.map(section -> section.getItem().stream().filter(item -> NIC_RESOURCE_TYPE.equals(item.getResourceType().getValue())).map(item -> mkNetwork(item)).collect(Collectors.toList())).orElse(Collections.emptyList());
		List<VmDisk> disks = hwSection.map(section -> section.getItem().stream().filter(item -> DISK_RESOURCE_TYPE.equals(item.getResourceType().getValue())).map(item -> mkDisk(item)).collect(Collectors.toList())).orElse(Collections.emptyList());
		// get VM Sizing Policy and VM Placement policy if available
		String vmPlacementPolicyId = null;
		String vmSizingPolicyId = null;
		// Each policy id stays null when the compute policy or that policy's reference is absent.
		if (computePolicy != null) {
			if (computePolicy.getVmSizingPolicy() != null)
				vmSizingPolicyId = VcdApiUtil.urn2id(computePolicy.getVmSizingPolicy().getId());
			if (computePolicy.getVmPlacementPolicy() != null)
				vmPlacementPolicyId = VcdApiUtil.urn2id(computePolicy.getVmPlacementPolicy().getId());
		}
		// The integer status is mapped through Const.ResourceStatus to its API string, and the
		// creation date is sent as epoch milliseconds.
		return new VirtualMachineDetails(VcdApiUtil.urn2id(vmId), replicated, replicationDestination, vmName, VcdApiUtil.urn2id(vappId), vappName, memoryMB, cpus, vdcId, guestOs, Const.ResourceStatus.fromInt(vmStatus).toApiString(),
				isEncrypted, nics, disks, createdOn.toGregorianCalendar().getTimeInMillis(),vmSizingPolicyId, vmPlacementPolicyId);
	}

	/**
	 * Returns the virtual quantity of one item whose resource type matches, or empty when none
	 * matches. When several items match, which one is returned is not fixed by findAny.
	 */
	protected Optional<BigInteger> getResourceByType(VirtualHardwareSectionType hwSection, String resourceType) {
		return hwSection.getItem().stream().filter(item -> resourceType.equals(item.getResourceType().getValue())).map(item -> item.getVirtualQuantity().getValue()).findAny();
	}

	/**
	 * The MAC address comes from Address and the NIC index from AddressOnParent. The index stays 0
	 * when AddressOnParent is absent or is not an integer: "1" gives 1, while "eth0" logs a
	 * warning and gives 0.
	 */
	protected VmNetwork mkNetwork(RASDType networkItem) {
		String macAddress = networkItem.getAddress() != null ? networkItem.getAddress().getValue() : null;
		int nicIndex = 0;
		if (networkItem.getAddressOnParent() != null) {
			try {
				nicIndex = Integer.parseInt(networkItem.getAddressOnParent().getValue());
			} catch (Exception e) {
				log.warn("Could not figure out the nic index for " + macAddress, e);
			}
		}

		// Only the first Connection entry is used; with none, both the network name and the
		// primary flag come out null and false.
		boolean hasNetwork = networkItem.getConnection() != null && !networkItem.getConnection().isEmpty();
		CimString network = hasNetwork ? networkItem.getConnection().get(0) : null;
		boolean isPrimary = false;
		if (network != null && network.getOtherAttributes() != null) {
			try {
				// Boolean.parseBoolean returns false for null or for any text other than "true" in
				// any letter case, so a missing attribute means not primary.
				isPrimary = Boolean.parseBoolean(network.getOtherAttributes().get(PRIMARY_NETWORK_CONNECTION));
			} catch (Exception e) {
				log.warn("Could not figure out if the network " + macAddress + " is the primary network", e);
			}
		}
		return new VmNetwork(nicIndex, macAddress, network != null ? network.getValue() : null, isPrimary);
	}

	/**
	 * Each field is read in its own try block, so one bad field does not stop the others. The disk
	 * key comes from InstanceID and is -1 when unparsable, and the label comes from ElementName
	 * and is null when missing.
	 */
	protected VmDisk mkDisk(RASDType diskItem) {
		long diskKey = -1;
		try {
			diskKey = Long.parseLong(diskItem.getInstanceID().getValue());
		} catch (Exception e) {
			log.warn("Could not determine disk key!", e);
		}
		long capacity = -1;
		try {
			// Throwing here sends unknown units down the same warning path as missing ones. Units
			// "byte" with quantity 10737418240 give that capacity, while "byte * 2^20" leaves -1.
			if (!BYTES_QUANTITY_UNIT.equals(diskItem.getVirtualQuantityUnits().getValue())) {
				throw new IllegalArgumentException("Unknown virtual quantity unit: " + diskItem.getVirtualQuantityUnits().getValue());
			} else {
				capacity = diskItem.getVirtualQuantity().getValue().longValue();
			}
		} catch (Exception e) {
			log.warn("Could not determine disk capacity for disk " + diskKey, e);
		}
		String label = null;
		try {
			label = diskItem.getElementName().getValue();
		} catch (Exception e) {
			log.warn("Could not determine disk label!", e);
		}

		return new VmDisk(diskKey, capacity, label);
	}
}
