package com.vmware.h4.replicator.vc.monitoring;

import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.inventory.SourceNicInfo;
import com.vmware.h4.replicator.monitoring.vc.vm.VmEntityInfo;
import com.vmware.h4.replicator.monitoring.vc.vm.VmUpdateInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * VM diffing service, which is able to calculate the difference between two
 * states of a vm.
 *
 */
@Service
public class VmEntityDiffService {

	/**
	 * This is the diffing function, which creates diff object out of two vm.
	 *
	 * @param info  current newly constructed vmEntityInfo
	 * @param oldInfo  previous state of this vm  
	 * @return VmUpdateInfo diff object between <code>info</code> and <code>oldInfo</code>
	 */
	public VmUpdateInfo diff(final VmEntityInfo info, final VmEntityInfo oldInfo) {
		final VmUpdateInfo vmUpdate = new VmUpdateInfo(info.getKey().moref);
		// If there is no previous state, the update carries only the moref. Nothing is reported as
		// added, and no field shows as changed.
		if (info.equals(oldInfo) || (oldInfo == null)) {
			return vmUpdate;
		}
		// hard diff part : disks and nics
		diffDisks(info.diskInfos, oldInfo.diskInfos, vmUpdate);
		diffNics(info.nicInfos, oldInfo.nicInfos, vmUpdate);

		// simple nullwise diff
		vmUpdate.setNumCpu(newerOrNull(info.numCPU, oldInfo.numCPU));
		vmUpdate.setNumCoresPerCPU(newerOrNull(info.numCoresPerCPU,
                oldInfo.numCoresPerCPU));
		vmUpdate.setMemoryCapacity(newerOrNull(info.memoryCapacity,
                oldInfo.memoryCapacity));
		vmUpdate.setPowerState(newerOrNull(info.powerState, oldInfo.powerState));
		vmUpdate.setVmName(newerOrNull(info.vmName, oldInfo.vmName));
		
		return vmUpdate;
	}

	/**
	 * Does the diffing between <code>newDisks</code> and <code>oldDisks</code>.
	 * Disks not present before are reported as added, disks whose state
	 * differs as changed and disks no longer present as removed.
	 * 
	 * @param newDisks
	 *            list of current disks
	 * @param oldDisks
	 *            list of Disks that were present to this vm before diffed
	 *            monitored refresh
	 * @param updateInfo
	 *            vm current update info
	 */
	public void diffDisks(final List<DiskInfo> newDisks,
			final List<DiskInfo> oldDisks, final VmUpdateInfo updateInfo) {
		// Collectors.toMap throws IllegalStateException if two old disks share a uuid.
		final Map<UUID, DiskInfo> oldDiskMap = oldDisks.stream().collect(
				Collectors.toMap(d -> d.uuid, d -> d));
		final List<DiskInfo> added = new ArrayList<>();
		final List<DiskInfo> changed = new ArrayList<>();
		for (final DiskInfo disk : newDisks) {
			if (!oldDiskMap.containsKey(disk.uuid)) {
				added.add(disk);
				continue;
			}
			// Removing each matched disk leaves only disks absent from newDisks in the map, and
			// these become the removed list. A second new disk with the same uuid is reported as
			// added.
			final DiskInfo oldD = oldDiskMap.remove(disk.uuid);
			if (!disk.equals(oldD)) {
				changed.add(disk);
			}
		}

		updateInfo.setAddedDisks(added);
		updateInfo.setChangedDisks(changed);
		// The values are copied because values() is a live view of the map.
		updateInfo.setRemovedDisks(new ArrayList<>(oldDiskMap.values()));
	}

	/**
	 * Does the diffing between <code>newNics</code> and <code>oldNics</code>.
	 * Nics not present before are reported as added, nics whose state differs
	 * as changed and nics no longer present as removed.
	 * 
	 * @param newNics
	 *            list of current Nics
	 * @param oldNics
	 *            list of Nics that were present to this vm before diffed
	 *            monitored refresh
	 * @param updateInfo
	 *            vm current update info
	 */
	public void diffNics(final List<SourceNicInfo> newNics,
			final List<SourceNicInfo> oldNics, final VmUpdateInfo updateInfo) {
		// Collectors.toMap throws IllegalStateException if two old nics share a nicKey.
		final Map<Integer, SourceNicInfo> oldNicMap = oldNics.stream().collect(
				Collectors.toMap(n -> n.nicKey, n -> n));
		final List<SourceNicInfo> added = new ArrayList<>();
		final List<SourceNicInfo> changed = new ArrayList<>();
		for (final SourceNicInfo nic : newNics) {
			if (!oldNicMap.containsKey(nic.nicKey)) {
				added.add(nic);
				continue;
			}
			final SourceNicInfo oldNic = oldNicMap.remove(nic.nicKey);
			if (!nic.equals(oldNic)) {
				changed.add(nic);
			}
		}
		updateInfo.setAddedNics(added);
		updateInfo.setChangedNics(changed);
		updateInfo.setRemovedNics(new ArrayList<>(oldNicMap.values()));
	}

	/**
	 * If newer != older return newer else return null.
	 * 
	 * @param newer
	 *            supposed new state
	 * @param older
	 *            supposed old state
	 * @param <T>
	 *            type of objects to compare
	 * @return newer or null
	 */
	private <T> T newerOrNull(final T newer, final T older) {
		// nullSafeEquals treats two nulls as equal and compares arrays by content.
		if (ObjectUtils.nullSafeEquals(newer, older)) {
			return null;
		}
		return newer;
	}

}
