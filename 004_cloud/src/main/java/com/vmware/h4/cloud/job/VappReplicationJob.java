/*
 * Turns one replication request for a vApp, vApp template or vCenter VM set into one child
 * replication job per VM, runs them as a fork, and returns the combined vApp replication. execute
 * checks the destination site, then builds child jobs through vcSourceJobs or cloudSourceJobs.
 * Those methods derive per-VM settings from the shared settings with withSource/withDestination,
 * and may pair each source VM with a seed VM matched by name and checked by disk keys and
 * capacities. Every child receives the same replicationId and onPremAuth. onSuccess then resolves
 * the final replication from the children's results.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.cloud.api.exceptions.EmptyVappError;
import com.vmware.h4.cloud.api.exceptions.SeedVmNotFoundException;
import com.vmware.h4.cloud.api.exceptions.SourceVappUsedAsSeedException;
import com.vmware.h4.cloud.api.exceptions.VAppTemplateProtectionsNotAllowedException;
import com.vmware.h4.cloud.api.exceptions.VAppTemplateReplicationNotAllowedException;
import com.vmware.h4.cloud.api.exceptions.VAppTemplateSeedsNotSupportedException;
import com.vmware.h4.cloud.api.model.VAppDetails;
import com.vmware.h4.cloud.api.model.VAppTemplateDetails;
import com.vmware.h4.cloud.api.model.VirtualMachineDetails;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.ReplicationDestination;
import com.vmware.h4.cloud.api.model.replication.ReplicationSource;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.model.DataEngine;
import com.vmware.h4.cloud.peer.PeerService;
import com.vmware.h4.cloud.peer.VcenterInventoryBrowser;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.peer.provider.C4ProviderFactory;
import com.vmware.h4.cloud.replication.LocalVappReplicationService;
import com.vmware.h4.cloud.replication.seed.DiskWrapper;
import com.vmware.h4.cloud.replication.seed.VmWrapper;
import com.vmware.h4.cloud.repo.VappReplicationRepo;
import com.vmware.h4.cloud.vcloud.VmHardwareHelper;
import com.vmware.h4.cloud.vcloud.inventory.VcloudInventoryProvider;
import com.vmware.h4.exceptions.common.SeedVmDiskMismatchException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.replication.SeedVm;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Acts as a Job that produces a VappReplicationInfo and as a listener for it; construction only
 * captures the request, and all collaborators arrive through field injection afterwards.
 */
public class VappReplicationJob extends C4ReplicationBaseJob  implements Job<VappReplicationInfo>, JobListener<VappReplicationInfo> {

    private static final Logger log = LoggerFactory.getLogger(VappReplicationJob.class);
    /**
     * Every vApp replication id is this prefix followed by a random UUID, for example "C4VAPP-"
     * plus a 36-character UUID string.
     */
    public static final String VAPP_REPLICATION_PREFIX = "C4VAPP-";
    protected final CloudReplicationSettings settings;
    protected final DataEngine dataEngine;
    /**
     * Never inspected here; it is handed unchanged to each child job created by the job factory.
     */
    protected final Optional<String> onPremAuth;

    @Autowired
    protected LocalVappReplicationService replicationService;
    @Autowired
    protected JobEngine jobEngine;
    @Autowired
    protected JobFactory jobFactory;
    @Autowired
    protected VmHardwareHelper hwHelper;
    @Autowired
    protected C4ProviderFactory<VcloudInventoryProvider> vcloudInventoryFactory;
    @Autowired
    protected VcenterInventoryBrowser vcenterInventoryBrowser;
    @Autowired
    protected VappReplicationRepo repo;
    @Autowired
    protected PeerService peerService;

    /**
     * Generated once per job instance and shared by all child jobs and the workflow record;
     * onSuccess may return a replication under a different id taken from the children.
     */
    public final String replicationId;

    public VappReplicationJob(CloudReplicationSettings settings, DataEngine dataEngine, Optional<String> onPremAuth) {
        this.replicationId = VAPP_REPLICATION_PREFIX + UUID.randomUUID();
        this.settings = settings;
        this.dataEngine = dataEngine;
        this.onPremAuth = onPremAuth;
    }

    @Override
    public VappReplicationInfo execute(final JobExecution<VappReplicationInfo> jobExecution) {
        log.debug("Starting new vApp replication with settings: {}", settings);

        jobExecution.onProgress(0);

        // A vCloud destination is accepted only when it names this site; any other site is
        // rejected as bad input on settings.destination.site before any child job is built.
        if (settings.destination.isVcloudDestination() && !settings.destination.asVcloud().site.equals(runtimeConfig.localSite())) {
            throw new BadUserInput("settings.destination.site", settings.destination.asVcloud().site);
        }

        List<Job<SingleVmReplicationInfo>> childJobs = new ArrayList<Job<SingleVmReplicationInfo>>();

        // vCenter sources always produce vCloud VM replication jobs, while cloud sources can
        // target either vCloud or vCenter, so the two job builders are kept apart.
        if (settings.source.isVcSource()) {
            childJobs.addAll(vcSourceJobs(jobExecution));
        } else {
            peerService.findBySite(settings.source.site);
            childJobs.addAll(cloudSourceJobs(jobExecution));
        }

        // Progress is reported in steps: 0 at the start, 4 and 5 inside the job builders, 7 once
        // all child jobs exist.
        jobExecution.onProgress(7);

        // Passes the child jobs to fork together with the progress range 10 to 99, and uses
        // onSuccess to turn the list of child results into the vApp result.
        return fork(
                jobExecution, 10, 99,
                childJobs,
                results -> onSuccess(results)
        );
    }

    /**
     * Builds VM jobs for a vApp or vApp template held on a vCloud site. The method reads the
     * source details, validates how the source and destination combine, optionally builds a seed
     * map, then derives one settings object per VM.
     */
    protected List<Job<SingleVmReplicationInfo>> cloudSourceJobs(JobExecution<VappReplicationInfo> jobExecution) {
        boolean isTemplate = settings.source.isVappTemplateSource();

        String sourceSite = isTemplate ? settings.source.asVappTemplate().site : settings.source.asVapp().site;

        List<Job<SingleVmReplicationInfo>> vmJobs = new ArrayList<>();

        String vappIdString = isTemplate ? settings.source.asVappTemplate().vappTemplateId : settings.source.asVapp().vappId;
        // The id must be a valid UUID string; UUID.fromString throws IllegalArgumentException
        // otherwise, before any inventory call is made.
        UUID vappId = UUID.fromString(vappIdString);

        VAppTemplateDetails vappTemplate = null;
        VAppDetails vapp = null;

        if (isTemplate) {
            // Template protections are checked against the source peer's API version and the
            // template settings before the template details are fetched.
            validateSourceSiteSupportsTemplateProtections(sourceSite);

            replicationService.validateTemplateSettings(settings.templateSettings);
            vappTemplate = vcloudInventoryFactory.provider(sourceSite).vappTemplateDetails(vappId);
        } else {
            vapp = vcloudInventoryFactory.provider(sourceSite).vappDetails(vappId);
        }

        jobExecution.onProgress(4);

        Map<String, VmWrapper> seedMap = null;
        Function<CloudReplicationSettings, Job<SingleVmReplicationInfo>> jobFromSettings = null;

        // For vCloud destinations, a vApp destination can name a seed vApp, and a VM-level seed
        // destination is rejected because it cannot apply to a whole vApp.
        if (settings.destination.isVcloudDestination()) {
            if (settings.destination.isVcloudVappDestination()) {
                if (settings.source.isVappTemplateSource()) {
                    throw new VAppTemplateSeedsNotSupportedException();
                }

                // Using the source vApp as its own seed is refused before any seed lookup.
                if (settings.destination.asVapp().seedVappId.equals(settings.source.asVapp().vappId)) {
                    throw new SourceVappUsedAsSeedException();
                }

                seedMap = getCloudSourceSeedVms(vapp, settings.destination.asVapp().seedVappId);
            } else if (settings.destination.isVcloudVmDestination()) {
                throw new BadUserInput("settings.destination.seedVmId", settings.destination.asVm().seedVmId);
            }

            // The data engine decides only which factory method creates each child job; the
            // settings passed in are the same either way.
            if (DataEngine.H4DM == dataEngine) {
                jobFromSettings = vmSettings -> jobFactory.mkDmVmReplicationJob(vmSettings, replicationId, onPremAuth);
            } else {
                jobFromSettings = vmSettings -> jobFactory.mkVmReplicationJob(vmSettings, replicationId, onPremAuth);
            }
        } else {

            // Templates can only be replicated to vCloud destinations, so a template source with a
            // vCenter destination fails here.
            if (settings.source.isVappTemplateSource()) {
                throw new VAppTemplateReplicationNotAllowedException(vappId.toString());
            }

            if (settings.destination.isVcVappDestination()) {
                // For vCenter vApp destinations the seeds come from the user-supplied SeedVm list,
                // resolved on the destination site.
                seedMap = getCloudSourceSeedVms(vapp, settings.destination.asVc().site, settings.destination.asVcVapp().seedVms);
            } else if (settings.destination.isVcVmDestination()) {
                throw new BadUserInput("settings.destination.seedVm", settings.destination.asVcVm().seedVm.moId);
            }

            if (DataEngine.H4DM == dataEngine) {
                jobFromSettings = vcSettings -> jobFactory.mkDmVcReplicationJob(vcSettings, replicationId, onPremAuth);
            } else {
                jobFromSettings = vcSettings -> jobFactory.mkVcReplicationJob(vcSettings, replicationId, onPremAuth);
            }
        }

        jobExecution.onProgress(5);

        // Exactly one of vappTemplate and vapp is non-null, chosen by isTemplate, so this ternary
        // never dereferences the null one.
        List<VirtualMachineDetails> vms = isTemplate ? vappTemplate.vms : vapp.vms;

        // A null or empty VM list fails with EmptyVappError carrying the vApp's name and id, so no
        // fork is started with zero children.
        if (vms == null || vms.isEmpty()) {
            String name = isTemplate ? vappTemplate.name : vapp.name;
            String id = isTemplate ? vappTemplate.id: vapp.id;
            throw new EmptyVappError(name, id);
        }

        for (VirtualMachineDetails vm: vms) {
            log.debug("Configuring replication for VM {} ({})", vm.id, vm.name);

            // Templates have no per-VM disk exclusions; for vApps a VM without an entry in the map
            // gets null excluded disks.
            Map<String, List<Integer>> vmExcludedDisks = isTemplate ? Collections.emptyMap() : settings.source.asVapp().vmExcludedDisks;
            CloudReplicationSettings vmSettings = settings.withSource(
                    new ReplicationSource.VcloudSourceVm(
                            sourceSite,
                            vm.id,
                            vmExcludedDisks != null ? vmExcludedDisks.get(vm.id) : null
                    )
            );

            // seedMap is non-null only when a vApp destination was given. getSeedVms keys it by
            // every source VM id or throws, so the get calls below find an entry for each VM.
            if (seedMap != null) {

                if (settings.destination.isVcloudDestination()) {
                    // Replaces the vApp-level destination with a VM destination that copies site,
                    // vdc, storage profile and both policies and adds this VM's matched seed id.
                    vmSettings = vmSettings.withDestination(
                            new ReplicationDestination.VcloudVmDestination(
                                    vmSettings.destination.asVcloud().site,
                                    vmSettings.destination.asVcloud().vdc,
                                    vmSettings.destination.asVcloud().storageProfile,
                                    vmSettings.destination.asVcloud().placementPolicy,
                                    vmSettings.destination.asVcloud().sizingPolicy,
                                    seedMap.get(vm.id).id
                            )
                    );
                } else {
                    // For vCenter destinations the seed is passed as a SeedVm built from the
                    // matched wrapper's vcId and id.
                    vmSettings = vmSettings.withDestination(
                            new ReplicationDestination.VcVmDestination(
                                    vmSettings.destination.asVc().site,
                                    new SeedVm(seedMap.get(vm.id).vcId, seedMap.get(vm.id).id)
                            )
                    );
                }

            }

            vmJobs.add(jobFromSettings.apply(vmSettings));
        }

        return vmJobs;
    }

    /**
     * Builds VM jobs for a vCenter source, which is either a vCenter vApp (many VM ids) or a
     * single vCenter VM. Seeds are only considered when the destination is a vCloud vApp.
     */
    protected List<Job<SingleVmReplicationInfo>> vcSourceJobs(JobExecution<VappReplicationInfo> jobExecution) {
        List<Job<SingleVmReplicationInfo>> vmJobs = new ArrayList<>();

        Map<String, VmWrapper> seedMap = null;

        ReplicationDestination.VcloudVappDestination vAppDestination = null;

        if (settings.destination.isVcloudVappDestination()) {
            vAppDestination = settings.destination.asVapp();
            if (settings.source.isVcVappSource()) {
                ReplicationSource.VcSourceVapp srcVapp = settings.source.asVcVapp();
                // For a vCenter vApp source, seeds are matched by name against every VM in the
                // seed vApp.
                seedMap = getVcSourceSeedVms(srcVapp.site, srcVapp.vcUuid, srcVapp.vmIds, vAppDestination.seedVappId);
            } else {
                // For a single vCenter VM, the seed vApp (if one is named) must hold exactly one
                // VM, and that VM becomes the seed. Without a seed vApp the map stays empty and
                // the VM gets a plain vCloud destination.
                seedMap = new HashMap<>();
                ReplicationSource.VcSourceVm srcVm = settings.source.asVcVm();
                if (vAppDestination.seedVappId != null) {
                    String seedVmId = getSeedVmId(srcVm.vmId, vAppDestination.seedVappId);
                    seedMap.put(settings.source.asVcVm().vmId, new VmWrapper(seedVmId, null, null, null));
                }
            }
        }

        jobExecution.onProgress(4);

        // A single-VM source is treated as a one-element list so the loop below handles both
        // source shapes.
        List<String> vmIds = settings.source.isVcVappSource() ? settings.source.asVcVapp().vmIds : Collections.singletonList(settings.source.asVcVm().vmId);

        for (String vmId : vmIds) {
            // For vApp sources, excluded disks default to an empty list when the map itself is
            // null, and startup info is looked up per VM id. Single-VM sources reuse their own
            // fields directly.
            CloudReplicationSettings vmSettings = settings.withSource(settings.source.isVcVappSource() ?
                    new ReplicationSource.VcSourceVm(settings.source.site, settings.source.asVcSource().vcUuid, vmId, settings.source.asVcVapp().vmExcludedDisks != null ? settings.source.asVcVapp().vmExcludedDisks.get(vmId) : Collections.emptyList(), settings.source.asVcVapp().vappName, settings.source.asVcVapp().vmStartupInfoMap.get(vmId))
                    :
                    new ReplicationSource.VcSourceVm(settings.source.site, settings.source.asVcSource().vcUuid, vmId, settings.source.asVcVm().excludedDisks, settings.source.asVcVm().vappName, settings.source.asVcVm().vmStartupInfo)
            );

            // When the destination is not a vCloud vApp, vAppDestination is null and each VM keeps
            // the original destination unchanged.
            if (vAppDestination != null) {
                VmWrapper seedVm = seedMap != null ? seedMap.get(vmId) : null;
                if (seedVm != null) {
                    vmSettings = vmSettings.withDestination(
                            new ReplicationDestination.VcloudVmDestination(
                                    vAppDestination.site,
                                    vAppDestination.vdc,
                                    vAppDestination.storageProfile,
                                    vAppDestination.placementPolicy,
                                    vAppDestination.sizingPolicy,
                                    seedVm.id
                            )
                    );
                } else {
                    // Without a seed, the VM gets a regular vCloud destination that also carries
                    // the vApp destination's storageProfileSettings, which the seeded branch does
                    // not pass.
                    vmSettings = vmSettings.withDestination(
                            new ReplicationDestination.VcloudDestination(
                                    vAppDestination.site,
                                    vAppDestination.vdc,
                                    vAppDestination.storageProfile,
                                    vAppDestination.placementPolicy,
                                    vAppDestination.sizingPolicy,
                                    vAppDestination.storageProfileSettings
                            )
                    );
                }
            }

            // vCenter sources always use the vCloud VM job factories; only the data engine chooses
            // between them.
            if (DataEngine.H4DM == dataEngine) {
                vmJobs.add(jobFactory.mkDmVmReplicationJob(vmSettings, replicationId, onPremAuth));
            } else {
                vmJobs.add(jobFactory.mkVmReplicationJob(vmSettings, replicationId, onPremAuth));
            }
        }

        jobExecution.onProgress(5);

        return vmJobs;
    }

    /**
     * Runs after all child jobs succeed. It looks up the vApp name, records it on the workflow
     * task, and loads the replication through the replication service.
     */
    protected VappReplicationInfo onSuccess(List<SingleVmReplicationInfo> results) {
        log.trace("Configured vm replications: {}", results);
        String replicationId = this.replicationId;
        // If any child reported a result, the first child's vappReplicationId is used for the
        // lookups; with no results this job's own id is used.
        if (results.size() > 0) {
            replicationId = results.get(0).vappReplicationId;
        }
        String vAppName = repo.findVappName(replicationId);
        // The task record is always updated under this job's own id, even when the replication is
        // loaded under an id taken from a child.
        taskRepo.updateWorkflowResourceName(this.replicationId, vAppName);
        return replicationService.replication(replicationId);
    }

    /**
     * Source VMs are matched in list order and each match removes its seed from seedVms, so
     * earlier source VMs get first choice. Collectors.toMap throws IllegalStateException if two
     * source VMs share an id.
     */
    protected Map<String,VmWrapper> getSeedVms(List<VmWrapper> sourceVms, List<VmWrapper> seedVms) {
        return sourceVms.stream()
                .collect(Collectors.toMap(sourceVm -> sourceVm.id, sourceVm -> findMatchingSeedVm(sourceVm, seedVms)));
    }

    /**
     * Picks the seed whose name equals the source name, or else the one with the longest common
     * name prefix. Ties keep the earlier seed because the comparison is strict. Example: source
     * "web-01" with seeds "db-01" (prefix 0) and "web-02" (prefix 5) selects "web-02".
     */
    protected VmWrapper findMatchingSeedVm(VmWrapper srcVm, List<VmWrapper> seedVms) {
        int bestMatch = 0;
        VmWrapper bestSeed = null;

        for (VmWrapper seedVm: seedVms) {
            if (srcVm.name.equals(seedVm.name)) {
                bestSeed = seedVm;
                break;
            }
            int match = matchNames(srcVm.name, seedVm.name);
            if (match > bestMatch) {
                bestMatch = match;
                bestSeed = seedVm;
            }
        }

        // A seed sharing no leading character with the source leaves bestMatch at 0, so no seed is
        // chosen and SeedVmNotFoundException is thrown with the source VM id.
        if (bestSeed == null) {
            log.error("Unable to find suitable seed vm by name {}", srcVm.name);
            throw new SeedVmNotFoundException(srcVm.id);
        }

        log.debug("Found suitable seed vm for {}[{}]: {} [{}]", srcVm.name, srcVm.id, bestSeed.name, VcdApiUtil.urn2id(bestSeed.id));

        // Disk evaluation on the chosen seed runs before its disks are compared in validateHw.
        bestSeed.evaluateDisks();
        validateHw(srcVm, bestSeed);
        // Removing the seed from the caller's list stops one seed from being assigned to two
        // source VMs; it also means the list passed in is changed.
        seedVms.remove(bestSeed);
        return bestSeed;
    }

    /**
     * Every non-excluded source disk must exist on the seed with the same key and the same
     * capacity; extra seed disks are allowed. Example: source disks 2000 and 2001, with 2001
     * excluded, pass if the seed has disk 2000 at the same capacity.
     */
    protected void validateHw(VmWrapper srcVm, VmWrapper seedVm) {

        log.debug("Validating hw of seed vm");

        List<Integer> excludedDiskKeys = Collections.emptyList();

        // Only vApp and vCenter vApp sources carry per-VM exclusions; a missing map or a missing
        // entry falls back to an empty list.
        if (settings.source.isVappSource()) {
            excludedDiskKeys = ObjectUtils.firstNonNull(settings.source.asVapp().vmExcludedDisks != null ? settings.source.asVapp().vmExcludedDisks.get(srcVm.id) : null, Collections.emptyList());
        } else if (settings.source.isVcVappSource()) {
            excludedDiskKeys = ObjectUtils.firstNonNull(settings.source.asVcVapp().vmExcludedDisks != null ? settings.source.asVcVapp().vmExcludedDisks.get(srcVm.id) : null, Collections.emptyList());
        }

        // Keyed by disk key; two seed disks with the same key would make Collectors.toMap throw
        // IllegalStateException.
        Map<Long, DiskWrapper> seedDisks = seedVm.getDisks().stream()
                .collect(Collectors.toMap(disk -> disk.key, Function.identity()));

        // Copied into an effectively final local so the stream lambdas below can capture it.
        List<Integer> finalExcludedDiskKeys = excludedDiskKeys;
        List<DiskWrapper> badSeedDisks = srcVm.getDisks().stream()
                .filter(srcDisk -> !finalExcludedDiskKeys.stream().anyMatch(key -> key == srcDisk.key))
                .filter(srcDisk -> !seedDisks.containsKey(srcDisk.key) || seedDisks.get(srcDisk.key).capacity != srcDisk.capacity)
                .collect(Collectors.toList());

        if (!badSeedDisks.isEmpty()) {
            // The log line lists each offending source disk as key:capacity before the mismatch
            // exception is raised.
            log.error("Seed disk mismatch. Bad disks: {}", badSeedDisks.stream().map(disk -> disk.key + ":" + disk.capacity).toArray());
            throw new SeedVmDiskMismatchException();
        }
    }

    /**
     * Wraps the source vApp's VMs and the VMs of the seed vApp read through a vCloud client, then
     * matches them. The client is released by try-with-resources.
     */
    protected Map<String, VmWrapper> getCloudSourceSeedVms(VAppDetails sourceVapp, String seedVappId) {

        log.debug("Looking for seed VMs in vApp {}", seedVappId);

        try (VcloudClient vcd = vcloudConnector.acquire()) {
            List<VmWrapper> sourceVms = sourceVapp.vms.stream()
                    .map(vm -> VmWrapper.fromVirtualMachineDetails(vm))
                    .collect(Collectors.toList());

            VAppType seedVapp = vcd.getVapp(seedVappId);

            List<VmWrapper> seedVms = seedVapp.getChildren().getVm().stream()
                    .map(vm -> VmWrapper.fromVmType(vm, seedVappId, hwHelper))
                    .collect(Collectors.toList());

            return getSeedVms(sourceVms, seedVms);
        }
    }

    /**
     * Seeds for a vCenter destination come from the request's SeedVm list and are resolved through
     * the vCenter inventory of the destination site; no vCloud client is needed.
     */
    protected Map<String, VmWrapper> getCloudSourceSeedVms(VAppDetails sourceVapp, String destSite, List<SeedVm> seedVms) {

        log.debug("Looking for seed VMs");

        List<VmWrapper> sourceVms = sourceVapp.vms.stream()
                .map(vm -> VmWrapper.fromVirtualMachineDetails(vm))
                .collect(Collectors.toList());

        List<VmWrapper> seedVmWrappers = seedVms.stream()
                .map(vm -> VmWrapper.fromSeedVm(vm, destSite, vcenterInventoryBrowser))
                .collect(Collectors.toList());

        return getSeedVms(sourceVms, seedVmWrappers);
    }

    /**
     * Source VMs are read from the source site's vCenter inventory by id. A seed vApp with no
     * children yields an empty seed list, so matching then fails with SeedVmNotFoundException for
     * the first source VM.
     */
    protected Map<String, VmWrapper> getVcSourceSeedVms(String sourceSite, String sourceVcId, List<String> sourceVmIds, String seedVappId) {

        log.debug("Looking for seed VMs in vApp {}", seedVappId);

        try (VcloudClient vcd = vcloudConnector.acquire()) {
            List<VmWrapper> sourceVms = sourceVmIds.stream()
                    .map(sourceVmId -> vcenterInventoryBrowser.getVm(sourceSite, sourceVcId, sourceVmId))
                    .map(vm -> VmWrapper.fromVmInfo(vm))
                    .collect(Collectors.toList());

            VAppType seedVapp = vcd.getVapp(seedVappId);

            List<VmWrapper> seedVms = Collections.emptyList();
            if (seedVapp.getChildren() != null) {
                seedVms = seedVapp.getChildren().getVm().stream()
                        .map(vm -> VmWrapper.fromVmType(vm, seedVappId, hwHelper))
                        .collect(Collectors.toList());
            }

            return getSeedVms(sourceVms, seedVms);
        }
    }

    /**
     * Requires the seed vApp to contain exactly one VM. Zero, several or a null list raise
     * SeedVmNotFoundException naming the source VM; otherwise the seed's id is returned after
     * VcdApiUtil.urn2id.
     */
    protected String getSeedVmId(String sourceVmId, String seedVappId) {

        log.debug("Looking for single seed VM in vApp {}", seedVappId);

        try (VcloudClient vcd = vcloudConnector.acquire()) {
            VAppType seedVapp = vcd.getVapp(seedVappId);

            List<VmType> seeds = seedVapp.getChildren().getVm();
            if (seeds == null || seeds.size() != 1) {
                log.error("Incorrect seed VM count in seed vApp. Expected 1 found {}", seeds != null ? seeds.size() : 0);
                throw new SeedVmNotFoundException(sourceVmId);
            }

            return VcdApiUtil.urn2id(seeds.get(0).getId());
        }
    }

    // Length of the common prefix of both names
    protected int matchNames(String n1, String n2) {
        int shortNameLength = Math.min(n1.length(), n2.length());
        // Example: "web-01" and "web-02" return 5 at the first differing index, and "app" and
        // "apple" return 3 through shortNameLength.
        for (int i = 0; i < shortNameLength; i++) {
            if (n1.charAt(i) != n2.charAt(i)) {
                return i;
            }
        }
        return shortNameLength;
    }

    /**
     * Migrations skip the check; otherwise the source peer's API version must be valid since
     * "4.6", or template protection is refused. The peer client is released by try-with-resources.
     */
    protected void validateSourceSiteSupportsTemplateProtections(String sourceSite) {
        if(!settings.isMigration) {
            try (PeerClient client = peerConnector.acquire(sourceSite)) {
                if (!ApiVersion.isValidSince("4.6", client.apiVersion)) {
                    throw new VAppTemplateProtectionsNotAllowedException();
                }
            }
        }
    }

    /**
     * The workflow is registered as "start"/"vappReplication" under this job's generated
     * replicationId, the same id passed to every child job.
     */
    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("start", "vappReplication",
                this.replicationId, null);
    }
}
