/*
 * Holds the state passed between the steps of a failover job: the execution, retry counters, the
 * source-VM undeploy flag, and the recovery, replication and vCloud objects found along the way.
 * Every field is final, and each with-method builds a new context that copies all fields and
 * replaces one. Steps therefore hand state forward without changing a shared instance. vappId
 * cannot be set directly; the constructor derives it from the vApp replication.
 */
package com.vmware.h4.cloud.job.context;

import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.model.VappReplication;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;

public class FailoverContext extends JobContext<SingleVmReplicationInfo> {

    public final int importRetryCount;
    public final int lockRetryCount;
    /**
     * Defaults to true when a context starts from the short constructor.
     */
    public final boolean undeploySourceVm;
    public final RecoveryInfo recoveryInfo;
    public final VappReplication vappReplication;
    public final VmReplication vmReplication;
    public final VAppType vapp;
    public final VmType vm;
    public final String vcdVmId;
    /**
     * Derived from vappReplication.destination.recoveredVappId, or null when there is no vApp
     * replication.
     */
    public final String vappId;

    /**
     * Starting context in which only the execution and retry counts are known. All looked-up
     * objects start as null and undeploySourceVm starts as true.
     */
    public FailoverContext(JobExecution<SingleVmReplicationInfo> jobExecution, int importRetryCount, int lockRetryCount) {
        this(jobExecution, null, null, null, null, null, null,
                true, importRetryCount, lockRetryCount);
    }

    /**
     * Every with-method goes through this constructor, so any new field must be added here and to
     * each copy method, or it is lost on the next change.
     */
    public FailoverContext(
                JobExecution<SingleVmReplicationInfo> jobExecution,
                RecoveryInfo recoveryInfo,
                VappReplication vappReplication,
                VmReplication vmReplication,
                VAppType vapp,
                VmType vm,
                String vcdVmId,
                boolean undeploySourceVm,
                int importRetryCount,
                int lockRetryCount) {
        super(jobExecution);
        this.undeploySourceVm = undeploySourceVm;
        this.recoveryInfo = recoveryInfo;
        this.vappReplication = vappReplication;
        this.vmReplication = vmReplication;
        this.vapp = vapp;
        this.vm = vm;
        this.vcdVmId = vcdVmId;
        this.importRetryCount = importRetryCount;
        this.lockRetryCount = lockRetryCount;
        // A non-null vApp replication must also have a non-null destination, or this line throws a
        // NullPointerException.
        if (vappReplication != null) {
            this.vappId = vappReplication.destination.recoveredVappId;
        } else {
            this.vappId = null;
        }
     }

    public FailoverContext withRecoveryInfo(RecoveryInfo recoveryInfo) {
        return new FailoverContext(
                jobExecution,
                recoveryInfo,
                vappReplication,
                vmReplication,
                vapp,
                vm,
                vcdVmId,
                undeploySourceVm,
                importRetryCount,
                lockRetryCount);
    }

    /**
     * Because vappId is derived in the constructor, replacing the vApp replication also updates
     * vappId. For example, a replication whose recovered vApp id is "v1" yields a context with
     * vappId "v1".
     */
    public FailoverContext withVappReplication(VappReplication vappReplication) {
        return new FailoverContext(
                jobExecution,
                recoveryInfo,
                vappReplication,
                vmReplication,
                vapp,
                vm,
                vcdVmId,
                undeploySourceVm,
                importRetryCount,
                lockRetryCount);
    }

    public FailoverContext withVmReplication(VmReplication vmReplication) {
        return new FailoverContext(
                jobExecution,
                recoveryInfo,
                vappReplication,
                vmReplication,
                vapp,
                vm,
                vcdVmId,
                undeploySourceVm,
                importRetryCount,
                lockRetryCount);
    }

    /**
     * The vApp object and vappId are independent: withVapp leaves vappId derived from
     * vappReplication, even if the two refer to different vApps.
     */
    public FailoverContext withVapp(VAppType vapp) {
        return new FailoverContext(
                jobExecution,
                recoveryInfo,
                vappReplication,
                vmReplication,
                vapp,
                vm,
                vcdVmId,
                undeploySourceVm,
                importRetryCount,
                lockRetryCount);
    }

    public FailoverContext withVm(VmType vm) {
        return new FailoverContext(
                jobExecution,
                recoveryInfo,
                vappReplication,
                vmReplication,
                vapp,
                vm,
                vcdVmId,
                undeploySourceVm,
                importRetryCount,
                lockRetryCount);
    }

    /**
     * Kept separately from vm, so the id can be set before or without the full VM object.
     */
    public FailoverContext withVcdVmId(String vcdVmId) {
        return new FailoverContext(
                jobExecution,
                recoveryInfo,
                vappReplication,
                vmReplication,
                vapp,
                vm,
                vcdVmId,
                undeploySourceVm,
                importRetryCount,
                lockRetryCount);
    }

    public FailoverContext withUndeploySourceVm(boolean undeploySourceVm) {
        return new FailoverContext(
                jobExecution,
                recoveryInfo,
                vappReplication,
                vmReplication,
                vapp,
                vm,
                vcdVmId,
                undeploySourceVm,
                importRetryCount,
                lockRetryCount);
    }

    /**
     * The retry counters are stored as given, with no bounds check. A step that uses up attempts
     * passes a lower value through here, and zero or negative values are kept as they are.
     */
    public FailoverContext withImportRetryCount(int importRetryCount) {
        return new FailoverContext(
                jobExecution,
                recoveryInfo,
                vappReplication,
                vmReplication,
                vapp,
                vm,
                vcdVmId,
                undeploySourceVm,
                importRetryCount,
                lockRetryCount);
    }

    public FailoverContext withLockRetryCount(int lockRetryCount) {
        return new FailoverContext(
                jobExecution,
                recoveryInfo,
                vappReplication,
                vmReplication,
                vapp,
                vm,
                vcdVmId,
                undeploySourceVm,
                importRetryCount,
                lockRetryCount);
    }
}
