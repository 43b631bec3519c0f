/*
 * Swaps a VM's disk for a newly created thin vmdk of the requested size, in stages driven by
 * vCenter tasks. execute takes a per-VM lock and then runs onLock, which creates the new vmdk next
 * to the current disk. When that task finishes, resizeDisk copies the old disk's UUID onto the new
 * file and reconfigures the VM to destroy the old disk and attach the new one. A DiskInfo built by
 * makeDisk carries state between the stages. A failure in either stage resumes into
 * cleanupVmdkAndFail, which deletes the new vmdk and rethrows, and onCompleted releases the lock.
 */
package com.vmware.h4.replicator.job;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.util.ManagedEntityHelper;
import com.vmware.h4.exceptions.common.NotFoundException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.jobengine.lock.LockManager;
import com.vmware.h4.replicator.api.exceptions.FailedToCreateReplicaPlaceholderDiskException;
import com.vmware.h4.replicator.config.ThreadConfig;
import com.vmware.h4.replicator.replication.SuspendableJob;
import com.vmware.h4.replicator.replication.util.DiskHelper;
import com.vmware.h4.replicator.util.VirtualDiskHelper;
import com.vmware.h4.replicator.vc.PbmService;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.VirtualDiskManager;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.FileNotFound;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualDiskSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Arrays;
import java.util.Optional;

import lombok.val;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Listens to its own task so the lock taken in execute can be released in onCompleted, whatever
 * way the job ends.
 */
public class UpdateIndependentDiskJob extends SuspendableJob<Void> implements JobListener<Void> {

	private static final Logger log = LoggerFactory.getLogger(UpdateIndependentDiskJob.class);

	@Autowired
	protected VcConnector vcConnector;

	@Autowired
	protected ExceptionConversionService exceptionConverter;

	@Autowired
	protected VirtualDiskHelper virtualDiskHelper;

	@Autowired
	protected PbmService pbmService;

	@Autowired
	protected LockManager lockManager;

	@Autowired
	protected DiskHelper diskHelper;

	/**
	 * Timeout handed to JobLock.lock when taking the per-VM lock; 120000 applies when the property
	 * is not set.
	 */
	@Value("${default.lock.timeout:120000}")
	protected long defaultLockTimeout;

	/**
	 * Set in execute and read in onCompleted; it stays null if execute never ran, which is why
	 * onCompleted checks for null.
	 */
	protected JobLock resizeIndDiskJobLock;

	private final String vcId;
	private final String vmId;
	/**
	 * Treated as bytes: makeDisk and mkSpec divide it by 1024 to get KB, and makeDisk rejects
	 * values that are not a multiple of 1024.
	 */
	private final long spaceRequirement;

	public UpdateIndependentDiskJob(String vcId, String vmId, long spaceRequirement) {
		this.vcId = vcId;
		this.vmId = vmId;
		this.spaceRequirement = spaceRequirement;
	}

	@Override
	public Void execute(JobExecution<Void> jobExecution) {

		resizeIndDiskJobLock = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);
		// Keying on both vcId and vmId makes jobs for the same VM on the same vCenter wait for
		// each other; for vc1 and vm-7 the id is ind_disk_vc1_vm-7.
		String lockId = "ind_disk_"+vcId+"_"+vmId;
		return resizeIndDiskJobLock.lock(lockId, defaultLockTimeout, jobExecution.task.id.toString(), jobExecution, this::onLock);
	}

	protected Void onLock(JobExecution<Void> jobExecution) {

		DiskInfo diskInfo;
		VlsiSettings vcSettings;
		// try-with-resources closes the connection before the asynchronous wait below, so no
		// connection is held while the create task runs.
		try (VcConnection vcConn = vcConnector.acquireLatest(vcId)) {
			val vm = vcConn.createStub(VirtualMachine.class, vmId);
			log.debug("Resizing independent disk {} ({}@{}) -- new size = {}", vm.getName(), vmId, vcId, spaceRequirement);

			vcSettings = vcConn.getSettings();

			// Takes a VirtualDisk from the VM's hardware list; a VM without any disk ends in
			// NotFoundException, which is converted in the catch below.
			val disk = Arrays.stream(vm.getConfig().getHardware().getDevice())
				.filter(device -> device instanceof VirtualDisk)
				//a little trick to do a conversion of Device[] -> VirtualDisk[]
				.map(device -> (VirtualDisk) device)
				.findAny()
				.orElseThrow(NotFoundException::new);

			jobExecution.onProgress(10);
			//read the storage profile of the disk
			val profileId = pbmService.getDiskStorageProfile(vcId, vmId, disk.getKey());
			jobExecution.touch();

			// Null when the disk has no storage profile; the null is then passed into both the
			// create spec and the add spec.
			val profileSpec = getProfileSpecs(jobExecution, disk, profileId);

			//start creating the new disk with the requested size
			diskInfo = makeDisk(vcConn, disk, spaceRequirement, profileSpec);
			jobExecution.onProgress(20);
		} catch (Exception e) {
			log.error("Failed to create new disk (vmdk) for vm {}", vmId, e);
			throw exceptionConverter.convert(e);
		}

		log.debug("Waiting for the new disk {} for vm {} to be created", diskInfo.newDiskDsPath, vmId);
		// The create task's result is the new file's datastore path, cast to String and passed to
		// resizeDisk. A fault resumes the job into cleanup so a half-made vmdk is deleted.
		return waitForVcTaskAndResume(diskInfo.newBackingTaskRef, jobExecution, 50,
			vcSettings, newBacking -> resizeDisk(diskInfo, (String) newBacking, jobExecution),
			(Exception fault) -> jobEngine.resume(jobExecution, $-> cleanupVmdkAndFail(jobExecution, fault, diskInfo))
		);
	}

	/**
	 * Only the first profile id is used, and it is resolved against the datastore of the current
	 * disk's file backing.
	 */
	private ProfileSpec[] getProfileSpecs(JobExecution<?> jobExecution, VirtualDisk disk, ProfileId[] profileId) {
		final ProfileSpec[] profileSpec;
		if (profileId != null && profileId.length>0)  {
			//only the first profile is used
			val spec = diskHelper.getProfileSpec(
				jobExecution,
				profileId[0].getUniqueId(),
				Optional.empty(),
				vcId,
				((VirtualDevice.FileBackingInfo)disk.backing).datastore.getValue()
			);

			profileSpec = new ProfileSpec[] {spec};
		} else {
			profileSpec = null;
		}
		return profileSpec;
	}

	private Void resizeDisk(DiskInfo diskInfo, String newBacking, JobExecution<Void> jobExecution) {
		log.debug("The disk {} has been successfully created.", diskInfo.newDiskDsPath);

		VlsiSettings vcSettings;
		ManagedObjectReference resizeTaskRef;
		try (VcConnection vcConn = vcConnector.acquire(vcId)) {

			//give the new backing the UUID of the old disk
			virtualDiskHelper.setDiskUuid(vcConn, newBacking, diskInfo.dcRef, diskInfo.diskUuid);

			VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmId);

			vcSettings = vcConn.getSettings();
			val deviceChange = mkSpec(diskInfo.disk, diskInfo.profileSpec, newBacking);

			ConfigSpec configSpec = new ConfigSpec();
			configSpec.setDeviceChange(deviceChange);
			resizeTaskRef = vm.reconfigure(configSpec);
			log.debug("vm {} has been reconfigured with the new disk -- waiting for {}", vmId, resizeTaskRef);

			jobExecution.onProgress(70);
		} catch (Exception e) {
			log.error("Reconfigure disk for vm {} failed", vmId, e);
			// Returns whatever cleanupVmdkAndFail does, which ends by throwing the converted
			// error.
			return cleanupVmdkAndFail(jobExecution, e, diskInfo);
		}

		// On success the job's result is null at 100 percent progress. A fault deletes the new
		// vmdk through the same cleanup path as the create stage.
		return waitForVcTaskAndResume(resizeTaskRef, jobExecution, 100, vcSettings, newBacking1 -> null,
			(Exception e) -> jobEngine.resume(jobExecution, $-> cleanupVmdkAndFail(jobExecution, e, diskInfo))
		);
	}

	/**
	 * Builds one reconfigure with two changes: remove the old disk and destroy its file, then add
	 * the new disk. The backing is cast to FlatVer2BackingInfo, so other backing types throw
	 * ClassCastException.
	 */
	private VirtualDeviceSpec[] mkSpec(VirtualDisk disk, ProfileSpec[] profileSpec, String newBacking) {
		val oldBacking = (VirtualDisk.FlatVer2BackingInfo)disk.getBacking();

		val backingInfo = new VirtualDisk.FlatVer2BackingInfo();
		backingInfo.setFileName(newBacking);
		backingInfo.setDiskMode(oldBacking.diskMode);
		// Disk mode and keyId come from the old backing, but thin provisioning is always set,
		// matching the thin disk made in makeDisk.
		backingInfo.setThinProvisioned(true);
		backingInfo.setKeyId(oldBacking.keyId);

		// A negative key marks a device being added in the same reconfigure, so vCenter assigns
		// the real key.
		val newDiskKey = -100;
		// Reuses the old disk's controller key, unit number and slot, so the new disk takes the
		// old disk's place. Capacity is given both in KB, as spaceRequirement / 1024, and in
		// bytes.
		val newDisk = new VirtualDisk(
			newDiskKey,
			disk.deviceInfo,
			backingInfo,
			disk.connectable,
			disk.slotInfo,
			disk.controllerKey,
			disk.unitNumber,
			spaceRequirement / 1024,
			spaceRequirement,
			null,
			disk.storageIOAllocation,
			null,
			null,
			null,
			null,
			null,
			null
		);

		return new VirtualDeviceSpec[] {
			new VirtualDiskSpec(VirtualDeviceSpec.Operation.remove, VirtualDeviceSpec.FileOperation.destroy, disk, null, null, null, null, null),
			new VirtualDiskSpec(VirtualDeviceSpec.Operation.add, null, newDisk, profileSpec, null, null, null, null)
		};
	}


	/**
	 * Only starts the create task and returns at once; the task reference goes into DiskInfo for
	 * onLock to wait on.
	 */
	private DiskInfo makeDisk(VcConnection vc, VirtualDisk disk, long capacity, ProfileSpec[] profileSpec) {
		final VirtualDevice.FileBackingInfo backingInfo = (VirtualDevice.FileBackingInfo) disk.getBacking();

		String filename = getPathWithoutExtension(backingInfo.getFileName());
		// Strips an earlier _hex or _changed suffix so repeated resizes do not stack suffixes:
		// vm_1a2b, already without .vmdk, becomes vm.
		filename = filename.replaceFirst("_([a-fA-F0-9]+|changed)$", "");

		// The suffix is the epoch seconds in hex; a seconds value of 255 gives vm_ff.vmdk.
		String newSuffix = "_" + Long.toHexString(System.currentTimeMillis() / 1000);
		filename = filename + newSuffix;
		String dsPath = filename + ".vmdk";

		String diskUuid = virtualDiskHelper.getDiskUUIDAsString(backingInfo);

		ManagedObjectReference dcRef =  ManagedEntityHelper.getParentOfType(vc, backingInfo.getDatastore(), Datacenter.class);

		// Checked only after the datacenter lookup; 2048 gives 2 KB, while 1536 is rejected as
		// BadUserInput.
		if (capacity%1024!=0) {
			throw new BadUserInput("Disk size should be divisible to 1024",Long.toString(capacity));
		}

		ManagedObjectReference taskRef;
		VirtualDiskManager dm = vc.createStub(VirtualDiskManager.class, vc.getContent().getVirtualDiskManager());
		if (log.isTraceEnabled()) log.trace("Disk path: {} -- dcRef = {}", dsPath, dcRef);

		VirtualDiskManager.FileBackedVirtualDiskSpec diskSpec = new VirtualDiskManager.FileBackedVirtualDiskSpec();
		diskSpec.setAdapterType(VirtualDiskManager.VirtualDiskAdapterType.lsiLogic.name());
		diskSpec.setDiskType(VirtualDiskManager.VirtualDiskType.thin.toString());
		diskSpec.setCapacityKb(capacity/1024);
		// The crypto spec is derived from the old backing, so the new disk gets encryption
		// settings based on the old one.
		diskSpec.setCrypto(virtualDiskHelper.toCryptoSpecEncrypt(backingInfo));
		diskSpec.setProfile(profileSpec);

		try {
			taskRef = dm.createVirtualDisk(dsPath, dcRef, diskSpec);
			log.debug("Create virtual disk task: {}", taskRef);
			return new DiskInfo(taskRef, dsPath, disk, profileSpec, backingInfo, diskUuid, dcRef);
		} catch (FileFault | InvalidDatastore e) {
			throw new FailedToCreateReplicaPlaceholderDiskException(dsPath);
		}
	}

	/**
	 * Always ends by rethrowing the original fault, whether or not deletion succeeds.
	 */
	private Void cleanupVmdkAndFail(JobExecution<Void> jobExecution, Exception fault, DiskInfo diskInfo) {
		log.debug("Attempting clean-up of the newly created disk (vmdk) {}", diskInfo.newDiskDsPath);

		ManagedObjectReference deleteTaskRef = null;
		VlsiSettings vlsiSettings = null;
		try (VcConnection vcConn = vcConnector.acquire(vcId)) {
			deleteTaskRef = deleteVmdk(vcConn, diskInfo);
			vlsiSettings = vcConn.getSettings();
		} catch (Exception e) {
			log.warn("Unable to clean-up disk {}", diskInfo.newDiskDsPath, e);
		}

		// fail throws, so when no delete task could be started the wait below is never reached.
		if (deleteTaskRef == null) {
			fail(fault);
		}

		log.debug("Waiting for delete disk task: {}", deleteTaskRef);
		// Progress 99 keeps cleanup just short of completion before the original fault is thrown.
		return waitForVcTaskAndResume(deleteTaskRef, jobExecution, 99, vlsiSettings, $ -> {
				log.debug("Disk(vmdk) {} clean-up completed successfully.", diskInfo.newDiskDsPath);
				return fail(fault);
			}
		);
	}

	/**
	 * Returns null instead of throwing when the file is missing or deletion cannot be started, so
	 * cleanup goes straight to fail.
	 */
	private ManagedObjectReference deleteVmdk(VcConnection vcConn, DiskInfo diskInfo) {
		VirtualDiskManager dm = vcConn.createStub(VirtualDiskManager.class, vcConn.getContent().getVirtualDiskManager());

		try {
			return dm.deleteVirtualDisk(diskInfo.newDiskDsPath, diskInfo.dcRef);
		} catch (FileNotFound e) {
			log.warn("Disk with path {} was not found.", diskInfo.newDiskDsPath);
			return null;
		} catch (Exception e) {
			log.warn("Failed to initiate deletion of a disk {}", diskInfo.newDiskDsPath, e);
			return null;
		}
	}

	/**
	 * Never returns normally; the Void return type lets it be used as a continuation result.
	 */
	private Void fail(Exception fault) {
		log.error("Disk resizing for vm {} has failed.", vmId, fault);
		throw exceptionConverter.convert(fault);
	}

	private String getPathWithoutExtension(String path) {
		// Case-sensitive: only a lowercase .vmdk ending is removed, by dropping its five
		// characters.
		if (path.endsWith(".vmdk")) {
			return path.substring(0, path.length() - 5);
		}
		return path;
	}


	@Override
	public void onCompleted(Task<Void> completedTask) {
		// release the lock
		if (resizeIndDiskJobLock != null) {
			resizeIndDiskJobLock.releaseLock();
		}
	}

	@Override
	public WorkflowInfo getWorkflowInfo() {
		return new WorkflowInfo("resizeVmDisk", "inventory", vmId, true, null);
	}

	/**
	 * Immutable state passed from makeDisk to the later continuations, including the new path,
	 * datacenter and old UUID needed for cleanup and reconfigure.
	 */
	private static class DiskInfo {
		public final ManagedObjectReference newBackingTaskRef;
		public final String newDiskDsPath;
		public final VirtualDisk disk;
		public final ProfileSpec[] profileSpec;
		public final VirtualDevice.FileBackingInfo backingInfo;
		public final String diskUuid;
		public final ManagedObjectReference dcRef;

		public DiskInfo(ManagedObjectReference newBackingTaskRef, String newDiskDsPath, VirtualDisk disk, ProfileSpec[] profileSpec, VirtualDevice.FileBackingInfo backingInfo, String diskUuid, ManagedObjectReference dcRef) {
			this.newBackingTaskRef = newBackingTaskRef;
			this.newDiskDsPath = newDiskDsPath;
			this.disk = disk;
			this.profileSpec = profileSpec;
			this.backingInfo = backingInfo;
			this.diskUuid = diskUuid;
			this.dcRef = dcRef;
		}

		@Override
		public String toString() {
			return "DiskInfo{" +
				"newBackingTaskRef=" + newBackingTaskRef +
				", newDiskDsPath='" + newDiskDsPath + '\'' +
				", disk=" + disk +
				", profileSpec=" + Arrays.toString(profileSpec) +
				", backingInfo=" + backingInfo +
				", diskUuid='" + diskUuid + '\'' +
				", dcRef=" + dcRef +
				'}';
		}
	}
}
