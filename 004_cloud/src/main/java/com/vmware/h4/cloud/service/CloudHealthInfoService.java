/*
 * Starts a health-info job and blocks while the task repository is polled for it under the current
 * principal, by default every 3 s for up to 120 s. The task's error is thrown as a server
 * exception if the task failed; otherwise its result is returned.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.cloud.CloudHealthInfo;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.converters.TaskToC4ApiTaskConverter;
import com.vmware.h4.cloud.jobengine.C4TaskRepo;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.task.rest.client.TaskPoller;
import com.vmware.task.rest.model.ApiTask;

import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CloudHealthInfoService {
   @Autowired
   private H4SecurityHolder securityHolder;

   @Autowired
   protected JobFactory jobFactory;

   @Autowired
   protected TaskToC4ApiTaskConverter taskToApiTaskConverter;

   @Autowired
   protected C4TaskRepo c4TaskRepo;

   @Autowired
   protected GenericServerExceptionProvider exceptionProvider;

   @Value("${synchronous.healthinfojob.poll.interval:3000}")
   protected long synchronousHealthInfoJobPollInterval;

   @Value("${synchronous.healthinfojob.poll.timeout:120000}")
   protected long synchronousHealthInfoJobPollTimeout;

   public CloudHealthInfo getHealth() {

      // The job is only started here; its result is read back through the repository.
      final C4ApiTask<CloudHealthInfo> task = jobFactory.healthInfoJob();
      final TaskPoller taskPoller = new TaskPoller();

      final Supplier<ApiTask<CloudHealthInfo>> taskSupplier =
              () -> taskToApiTaskConverter.toApiTask(c4TaskRepo.find(securityHolder.getPrincipal(), task.id));

      final ApiTask<CloudHealthInfo> completedTask = taskPoller.waitForTask(taskSupplier, synchronousHealthInfoJobPollInterval, synchronousHealthInfoJobPollTimeout);

      // A failed task's stored error is turned into an exception by the provider rather than
      // returned as a result.
      if (completedTask.isFailed()) {
         throw exceptionProvider.get(completedTask.getError());
      }

      return completedTask.getResult();
   }

}
