/*
 * Sends a test notification email for one org by passing the stored org and spec to the injected
 * email sender in a single step. The job yields no result and reports itself to the job engine as
 * the "notificationTestEmail" workflow on "notification", with no target id.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.events.VcdEmailEventsSender;
import com.vmware.h4.common.api.event.EmailTestSpec;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;

import org.springframework.beans.factory.annotation.Autowired;

public class NotificationConfigTestEmailJob extends C4BaseJob implements Job<Void> {
   @Autowired
   protected VcdEmailEventsSender emailSender;

   private final String org;
   private final EmailTestSpec testSpec;

   public NotificationConfigTestEmailJob(String org, EmailTestSpec testSpec) {
      this.org = org;
      this.testSpec = testSpec;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      // The whole job is this one call, so any exception from the sender ends the job in that
      // state.
      emailSender.testEmail(org, testSpec);
      return null;
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("notificationTestEmail", "notification", null);
   }
}
