/*
 * Runs a one-off job that sends a test email described by the given spec through
 * EmailEventsSender.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.common.api.event.EmailTestSpec;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.event.EmailEventsSender;

import org.springframework.beans.factory.annotation.Autowired;

public class NotificationConfigTestEmailJob implements Job<Void> {

	@Autowired
	protected EmailEventsSender emailSender;

	private final EmailTestSpec testSpec;

	public NotificationConfigTestEmailJob(EmailTestSpec testSpec) {
		this.testSpec = testSpec;
	}

	@Override
	public Void execute(JobExecution<Void> jobExecution) {
		// Any exception thrown by the sender propagates out of execute; on success the job has no
		// result, so it returns null.
		emailSender.testEmail(testSpec);

		return null;
	}

	@Override
	public WorkflowInfo getWorkflowInfo() {
		// The workflow carries a null entity id because the job is not tied to any stored object.
		return new WorkflowInfo("notificationTestEmail", "notification", null);
	}

}
