/*
 * Stores and reads destination-side data-mover replication records through Spring Data
 * repositories, and converts JPA entities into API info objects on the way out. Each replication
 * entity owns its placement, a recovery entity, a manager link and a list of base disks, and each
 * base disk can own child disks tagged with the sync id that created them. The disk and recovery
 * updates edit entities loaded inside a transaction and never call save, so their changes reach
 * the database when the transaction commits. Child disks can be added only after their parent base
 * disk exists, because addChildDisks finds the parent by its disk UUID.
 */
package com.vmware.h4.replicator.h4dm;

import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.manager.api.exceptions.DestinationReplicationNotFoundException;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationSettings;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.h4dm.jpa.DestinationDmReplicationEntity;
import com.vmware.h4.replicator.h4dm.jpa.DestinationDmReplicationRepository;
import com.vmware.h4.replicator.h4dm.jpa.DmReplicatedChildDiskEntity;
import com.vmware.h4.replicator.h4dm.jpa.DmReplicatedDiskEntity;
import com.vmware.h4.replicator.h4dm.model.DmReplicatedChildDiskInfo;
import com.vmware.h4.replicator.h4dm.model.DmReplicatedDiskInfo;
import com.vmware.h4.replicator.model.DestinationRecoveryEntity;
import com.vmware.h4.replicator.model.ManagerEntity;
import com.vmware.h4.replicator.model.ManagerRepository;
import com.vmware.h4.replicator.model.ReplicationPlacementEntity;
import com.vmware.rest.client.util.CollectionUtil;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class DestinationDmReplicationRepo {

	@Autowired
	protected DestinationDmReplicationRepository repository;
	
	@Autowired
	protected ManagerRepository managerRepository;

	@Transactional
	public DestinationDmReplicationInfo add(DestinationDmReplicationSettings settings, ReplicationPlacement replicationPlacement, UUID managerId) {
		// The manager is looked up by its instance id and attached to the new entity, and
		// toDestinationDmReplicationInfo later reports that manager's instance id back to the
		// caller.
		ManagerEntity manager = managerRepository.findByInstanceId(managerId);
		
		final ReplicationPlacementEntity replicationPlacementEntity =
				new ReplicationPlacementEntity(replicationPlacement.vcId, replicationPlacement.datastoreId, 
						replicationPlacement.datastoreFolder, replicationPlacement.storageProfileId);
		// A new replication starts with recovery NOT_STARTED and no recovered VM id or name, so
		// toRecoveryInfo reports a null vCenter id until a recovery sets one.
		final DestinationRecoveryEntity recoveryEntity =
				new DestinationRecoveryEntity(null, null, RecoveryState.NOT_STARTED);
		final DestinationDmReplicationEntity entity =
				new DestinationDmReplicationEntity(settings.replicationId, settings.vmName, replicationPlacementEntity, recoveryEntity, manager, settings.shadowVmId, null);
		// The entity returned by save is the one converted, so the info reflects what was
		// persisted.
		return toDestinationDmReplicationInfo(repository.save(entity));
	}

	@Transactional
	public void delete(String replicationId) {
		repository.deleteById(replicationId);
	}

	@Transactional(readOnly = true)
	public DestinationDmReplicationInfo getReplicationById(String replicationId) {
		// No manager check here, unlike getReplication; only an unknown id throws
		// DestinationReplicationNotFoundException.
		return toDestinationDmReplicationInfo(getById(replicationId));
	}

	@Transactional(readOnly = true)
	public DestinationDmReplicationInfo getReplication(String replicationId, UUID managerId) {
		// A replication that exists but belongs to another manager is reported with the same
		// not-found exception as a missing id.
		final DestinationDmReplicationEntity entity = 
				repository.findByIdAndManagerId(replicationId, managerId)
				.orElseThrow(() -> new DestinationReplicationNotFoundException(replicationId));
		return toDestinationDmReplicationInfo(entity);
	}

	@Transactional
	public void addBaseDisks(String replicationId, UUID syncId, List<DmReplicatedDiskInfo> disks) {
		// Each disk info becomes an entity tagged with this syncId and appended to the managed
		// replication; an empty list adds nothing.
		DestinationDmReplicationEntity replicationEntity = getById(replicationId);
		disks.stream()
		.map(d -> new DmReplicatedDiskEntity(replicationEntity, syncId, d))
		.forEach(replicationEntity::addDisk);		
	}

	@Transactional
	public void addChildDisks(String replicationId, UUID syncId, List<DmReplicatedChildDiskInfo> childDisks) {
		DestinationDmReplicationEntity replicationEntity = getById(replicationId);
		// Base disks are keyed by disk UUID; Collectors.toMap throws IllegalStateException if two
		// base disks share a UUID.
		Map<UUID, DmReplicatedDiskEntity> baseDisksMap = 
				replicationEntity.getDisks()
				.stream()
				.collect(Collectors.toMap(d -> d.getDiskUuid(), d -> d));
		childDisks
		.forEach(d -> {
			// A child whose parentId matches no base disk gets a null parent, and the next line
			// then throws, so every child must name an existing base disk.
			DmReplicatedDiskEntity parent = baseDisksMap.get(d.parentId);
			parent.addChildDisk(new DmReplicatedChildDiskEntity(parent, syncId, d.name));
		});
	}

	@Transactional(readOnly = true)
	public List<DmReplicatedDiskInfo> getReplicatedDisks(String replicationId) {
		// Each returned disk info carries its child disks, converted by toDmReplicatedDiskInfo.
		return repository.getReplicatedDisksByReplicationId(replicationId)
				.stream()
				.map(this::toDmReplicatedDiskInfo)
				.collect(Collectors.toList());
	}

	@Transactional
	public void updateVmxFileName(String replicationId, String vmxFileName) {
		repository.updateVmxFileNameByReplicationId(replicationId, vmxFileName);
	}
	
	@Transactional
	public void updateShadowVmVmxLocation(String replicationId, String shadowVmVmxLocation) {
		repository.updateShadowVmVmxLocation(replicationId, shadowVmVmxLocation);
	}

	@Transactional(readOnly = true)
	public String getVmxFileName(String replicationId) {
		return repository.getVmxFileNameByReplicationId(replicationId);
	}

	@Transactional
	public void updateRecoveryState(String replicationId, RecoveryState state) {
		// The state is passed to the repository update as its enum name.
		repository.updateRecoveryStateByReplicationId(replicationId, state.name());
	}

	@Transactional
	public void updateRecoveryInfo(String replicationId, String recoveredVmId, String recoveredVmName) {
		// Loads the entity, sets the recovered VM id and name and marks recovery COMPLETE in one
		// transaction; once the id is non-null, toRecoveryInfo also reports the placement's
		// vCenter id.
		DestinationDmReplicationEntity entity = getById(replicationId);
		entity.getRecoveryEntity().setRecoveredVmId(recoveredVmId);
		entity.getRecoveryEntity().setRecoveredVmName(recoveredVmName);
		entity.getRecoveryEntity().setRecoveryState(RecoveryState.COMPLETE);
	}

	@Transactional(readOnly = true)
	public List<DestinationDmReplicationInfo> findAllByManagerId(UUID managerId) {
		return repository.findAllByManagerId(managerId)
				.stream()
				.map(this::toDestinationDmReplicationInfo)
				.collect(Collectors.toList());
	}

	@Transactional
	public void markDisksSynced(String replicationId, UUID managerId, UUID syncId) {
		DestinationDmReplicationEntity entity = repository.findByIdAndManagerId(replicationId, managerId)
				.orElseThrow(() -> new DestinationReplicationNotFoundException(replicationId));
		List<DmReplicatedDiskEntity> baseDisks = entity.getDisks();
		// A replication with no base disks yet is left unchanged.
		if(CollectionUtil.isNullOrEmpty(baseDisks)) {return;}
		for(DmReplicatedDiskEntity bd : baseDisks) {
			// A base disk created by this sync is marked synced and its children are not checked;
			// otherwise only children with a matching sync id are marked. Example: a base disk
			// from sync A with children from syncs B and C, called with B, marks only the B child.
			if(syncId.equals(bd.getSyncId())) {
				bd.setIsSynced(true);
			}
			else {
				List<DmReplicatedChildDiskEntity> childDisks = bd.getChildDisks();
				if(CollectionUtil.isNullOrEmpty(childDisks)) {continue;}
				childDisks.stream()
				.filter(cd -> syncId.equals(cd.getSyncId()))
				.forEach(cd -> cd.setIsSynced(true));
			}
		}
	}

	@Transactional
	public void removeDisks(String replicationId, Set<String> disksForCleanup) {
		// Names in disksForCleanup are matched against the disk names of both base and child
		// disks.
		final DestinationDmReplicationEntity entity = getById(replicationId);
		final List<DmReplicatedDiskEntity> baseDisks = entity.getDisks();
		if(CollectionUtil.isNullOrEmpty(baseDisks)) {return;}
		for(Iterator<DmReplicatedDiskEntity> baseIt = baseDisks.iterator(); baseIt.hasNext(); ) {
			final DmReplicatedDiskEntity baseDisk = baseIt.next();
			// A matching base disk is dropped through its iterator, which avoids
			// ConcurrentModificationException, and its child disks are not inspected separately.
			if(disksForCleanup.contains(baseDisk.getDiskName())) {
				// remove base disk
				baseIt.remove();
			} 
			else {
				// remove child disks
				final List<DmReplicatedChildDiskEntity> childDisks = baseDisk.getChildDisks();
				if(CollectionUtil.isNullOrEmpty(childDisks)) {continue;}
				// Child disks are removed through their own iterator for the same reason.
				for(Iterator<DmReplicatedChildDiskEntity> childIt = childDisks.iterator(); childIt.hasNext(); ) {
					DmReplicatedChildDiskEntity childDisk = childIt.next();
					if(disksForCleanup.contains(childDisk.getDiskName())) {
						childIt.remove();
					}
				}
			}
		}
	}

	
	// =========================================================================
	
	protected DestinationDmReplicationEntity getById(String replicationId) {
		// Shared lookup that turns an unknown id into DestinationReplicationNotFoundException.
		return repository.findById(replicationId)
				.orElseThrow(() -> new DestinationReplicationNotFoundException(replicationId));
	}

	protected DestinationDmReplicationInfo toDestinationDmReplicationInfo(DestinationDmReplicationEntity entity) {
		return new DestinationDmReplicationInfo(
				entity.getId(),
				entity.getVmName(),
				entity.getManager().getInstanceId(),
				entity.getReplicationPlacementEntity().toReplicationPlacement(),
				toRecoveryInfo(entity.getRecoveryEntity(), entity.getReplicationPlacementEntity().getVcId()),
				entity.getShadowVmId(),
				entity.getShadowVmVmxLocation()
				);
	}

	protected RecoveryInfo toRecoveryInfo(DestinationRecoveryEntity entity, String vcId) {
		// The vCenter id is filled only when a recovered VM id exists; the last two RecoveryInfo
		// fields are always null here.
		return new RecoveryInfo(entity.getRecoveryState(),
				entity.getRecoveredVmId() != null ? vcId : null,
						entity.getRecoveredVmId(), entity.getRecoveredVmName(), null, null);
	}

	protected DmReplicatedDiskInfo toDmReplicatedDiskInfo(DmReplicatedDiskEntity entity) {
		// Child disks are sorted by entity id in ascending order, which gives callers a stable
		// order.
		return new DmReplicatedDiskInfo(
				entity.getReplication().getId(),
				entity.getSyncId(),
				entity.getIsSynced(),
				entity.getDiskName(),
				entity.getDiskUuid(),
				entity.getControllerKind(),
				entity.getBusNumber(),
				entity.getUnitNumber(),
				entity.getChildDisks().stream()
				.sorted(Comparator.comparingInt(DmReplicatedChildDiskEntity::getId))
				.map(this::toDmReplicatedChildDiskInfo)
				.collect(Collectors.toList()));
	}

	protected DmReplicatedChildDiskInfo toDmReplicatedChildDiskInfo(DmReplicatedChildDiskEntity entity) {
		// The child info carries the parent's disk UUID, the same key addChildDisks uses to find a
		// parent.
		return new DmReplicatedChildDiskInfo(
				entity.getParent().getDiskUuid(),
				entity.getSyncId(), 
				entity.getIsSynced(), 
				entity.getDiskName()
				);
	}


}
