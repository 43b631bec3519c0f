package com.vmware.h4.tunnel.job;

import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.diagnostics.SupportBundleJob;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.tunnel.config.JobFactory;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

public class TunnelSupportBundleJob extends SupportBundleJob {

    /**
     * Injected after construction, so it is null inside the constructor.
     */
    @Autowired
    protected JobFactory jobFactory;

    public TunnelSupportBundleJob(final UUID bundleId, final String owner) {
        super(bundleId, owner);
    }

    @Override
    protected void gatherDependentBundles(final JobExecution<SupportBundleInfo> jobExecution, final UUID bundleId) {
        // the tunnel service does nothing here
        // we currently do not have dependent bundles outside the current service layer
    }

    /**
     * Cleans up through a removal job that JobFactory creates for the same bundle id.
     */
    @Override
    protected void executeSupportBundleRemovalJob() {
        jobFactory.supportBundleRemovalJob(bundleId);
    }
}
