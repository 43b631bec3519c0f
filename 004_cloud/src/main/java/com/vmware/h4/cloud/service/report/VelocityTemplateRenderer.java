/*
 * Supplies the inherited Velocity renderer with its template table, mapping each public report key
 * to the Velocity resource it loads. Callers refer to templates through these constants rather
 * than the file names.
 */
package com.vmware.h4.cloud.service.report;

import com.vmware.h4.templeterenderer.VelocityTemplateRendererBase;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class VelocityTemplateRenderer extends VelocityTemplateRendererBase {

    public static final String RPO_COMPLIANCE_REPORT_TSV = "rpo.compliance.tsv";
    public static final String RPO_COMPLIANCE_REPORT_HTML = "rpo.compliance.html";
    public static final String RP_EXECUTION_REPORT_HTML = "rp.execution.html";
    public static final String ACTIVITY_SUMMARY_REPORT_HTML = "activity.summary.html";

    /**
     * Map.of returns an immutable map and rejects duplicate keys, so each constant must stay
     * distinct.
     */
    @Override
    protected Map<String, String> templates() {
        return Map.of(
                RPO_COMPLIANCE_REPORT_TSV, "rpo.compliance.tsv.vm",
                RPO_COMPLIANCE_REPORT_HTML, "rpo.compliance.html.vm",
                RP_EXECUTION_REPORT_HTML, "rp.execution.html.vm",
                ACTIVITY_SUMMARY_REPORT_HTML, "activity.summary.html.vm");
    }

}
