/*
 * Sends three raw telemetry resources (product instance, license and asset) built from the runtime
 * license and fresh cloud health data. execute returns at once when telemetry is disabled.
 * Otherwise it forks a CloudHealthInfoJob and continues in collectAndSend with that job's first
 * result. collectAndSend sends the resources in a fixed order and sets progress to 70, 80 and 90
 * after each one.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.CloudHealthInfo;
import com.vmware.h4.cloud.telemetry.TelemetryService;
import com.vmware.h4.cloud.telemetry.dataprovider.TelemetryDataProvider;
import com.vmware.h4.common.config.License;
import com.vmware.h4.common.telemetry.TelemetrySettings;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.ph.client.api.commondataformat.types.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CollectAndSendRawTelemetryDataJob extends C4BaseJob implements Job<Void> {

    private static final Logger log = LoggerFactory.getLogger(CollectAndSendRawTelemetryDataJob.class);

    @Autowired
    protected TelemetryService telemetryService;

    @Autowired
    protected TelemetrySettings telemetrySettings;

    @Autowired
    protected TelemetryDataProvider dataProvider;

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        if (!telemetrySettings.isTelemetryEnabled()) {
            return null;
        }

        // A child job gathers the health data; the lambda runs with its results, and get(0) needs
        // that list to hold at least one entry.
        CloudHealthInfoJob cloudHealthInfoJob = jobFactory.mkCloudHealthInfoJob();
        return fork(jobExecution, 0, 60, cloudHealthInfoJob, (cloudHealthInfos) -> {
            return collectAndSend(jobExecution, cloudHealthInfos.get(0));
        });
    }

    protected Void collectAndSend(JobExecution<Void> jobExecution, CloudHealthInfo health) {
        // One license object feeds all three builders; the health data feeds only the product
        // instance and asset resources.
        License license = runtimeConfig.license();
        Resource productInstanceData = dataProvider.getProductInstanceData(license, health);
        Resource licenseData = dataProvider.getLicenseData(license);
        Resource assetData = dataProvider.getAssetData(license, health);

        // Each send is followed by a progress step and a log naming the resource. The license
        // resource goes out second, between product instance and asset.
        telemetryService.sendRawData(productInstanceData);
        jobExecution.onProgress(70);
        log.info("CRD_PRODUCT_INSTANCE Resource telemetry is buffered.");
        telemetryService.sendRawData(licenseData);
        jobExecution.onProgress(80);
        log.info("LICENSE Resource telemetry is buffered.");
        telemetryService.sendRawData(assetData);
        jobExecution.onProgress(90);
        log.info("ASSET Resource telemetry is buffered.");

        return null;
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("telemetrySendRawData", "telemetry", null, true, null);
    }
}
