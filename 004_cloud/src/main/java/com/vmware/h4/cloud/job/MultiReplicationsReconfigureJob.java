/*
 * Reconfigures several VM replications in one job by building one child reconfigure job per
 * replication and forking them all. getVmReplications, supplied by the subclass, gives the
 * replications. Each child job is chosen by the direction of its vApp replication, and
 * onReconfigureFinished combines the children's results into the job's result.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.model.replication.C4ReplicationReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.ReplicationSourceReconfigure;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;

import java.util.List;
import java.util.stream.Collectors;

public abstract class MultiReplicationsReconfigureJob<T> extends C4ReplicationBaseJob implements Job<T> {

    protected final C4ReplicationReconfigureSettings settings;

    public MultiReplicationsReconfigureJob(C4ReplicationReconfigureSettings settings) {
        this.settings = settings;
    }

    @Override
    public T execute(JobExecution<T> jobExecution) {
        jobExecution.onProgress(0);

        List<VmReplication> vmReplications = getVmReplications();
        List<Job<SingleVmReplicationInfo>> childJobs = vmReplications.stream().map(vmReplication -> {
            boolean isV2C = vappReplicationRepo.isFromVcenterReplication(vmReplication.vappReplicationId);
            boolean isC2V = vappReplicationRepo.isToVcenterReplication(vmReplication.vappReplicationId);

            // A to-vCenter replication gets a vCenter reconfigure job. This check comes first, so
            // it wins even if the replication is also marked as from-vCenter.
            if (isC2V) {
                return jobFactory.mkVcReconfigureJob(vmReplication.id, settings);
            } else {
                if (!isV2C) {
                    return jobFactory.mkVmReconfigureJob(vmReplication.id, settings);
                } else {
                    C4ReplicationReconfigureSettings reconfigureSettings = settings;
                    ReplicationSourceReconfigure sourceReconfigure = settings.sourceReconfigure;
                    // For a from-vCenter replication with a vCenter vApp source, the shared
                    // settings are replaced by settings for this VM only, using the startup info
                    // keyed by its source moref. A moref with no entry gives null startup info.
                    if (sourceReconfigure != null && sourceReconfigure.isVcVappSource()) {
                        reconfigureSettings = settings.withSourceReconfigure(new ReplicationSourceReconfigure.VcSourceVmReconfigure(
                                null,
                                sourceReconfigure.asVcVapp().vmStartupInfoMap.get(vmReplication.sourceVmMoref)
                        ));
                    }
                    return jobFactory.mkVmReconfigureJob(vmReplication.id, reconfigureSettings);
                }
            }
        }).collect(Collectors.toList());

        // The forked child jobs run with the arguments 10 and 90, and their
        // SingleVmReplicationInfo results go to onReconfigureFinished.
        return fork(jobExecution, 10, 90, childJobs, results -> {
            return onReconfigureFinished(jobExecution, results);
        });
    }

    protected abstract T onReconfigureFinished(JobExecution<T> jobExecution, List<SingleVmReplicationInfo> results);

    protected abstract List<VmReplication> getVmReplications();

}
