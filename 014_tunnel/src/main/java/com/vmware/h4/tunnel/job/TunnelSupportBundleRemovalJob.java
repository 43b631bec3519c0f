package com.vmware.h4.tunnel.job;

import com.vmware.h4.common.diagnostics.SupportBundleRemovalJob;
import com.vmware.h4.jobengine.JobExecution;

import java.util.UUID;

public class TunnelSupportBundleRemovalJob extends SupportBundleRemovalJob {

    public TunnelSupportBundleRemovalJob(final UUID bundleId) {
        super(bundleId);
    }

    /**
     * Left empty because no bundles outside this service exist, so only the base removal applies.
     */
    @Override
    protected void deleteDependentBundles(final JobExecution<Void> jobExecution) {
        // the tunnel service does nothing here
        // we currently do not have dependent bundles outside the current service layer
    }
}
