/*
 * Registers one Velocity template with the shared renderer, mapping the key that callers use,
 * RP_EXECUTION_REPORT_HTML, to its .vm template file.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.templeterenderer.VelocityTemplateRendererBase;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class VelocityTemplateRenderer extends VelocityTemplateRendererBase {
   public static final String RP_EXECUTION_REPORT_HTML = "rp.execution.html";

   @Override
   protected Map<String, String> templates() {
      return Map.of(RP_EXECUTION_REPORT_HTML, "rp.execution.html.vm");
   }
}
