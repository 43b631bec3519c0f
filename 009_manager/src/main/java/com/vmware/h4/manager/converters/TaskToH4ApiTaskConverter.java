/*
 * Converts job engine tasks to API tasks by wrapping the base converter's result in an H4ApiTask
 * tagged with the local site from the runtime configuration.
 */
package com.vmware.h4.manager.converters;

import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.error.TaskToApiTaskConverterImpl;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.h4.manager.config.RuntimeConfig;

import org.springframework.beans.factory.annotation.Autowired;

public class TaskToH4ApiTaskConverter extends TaskToApiTaskConverterImpl {

   /**
    * Field-injected, so it is set only after the constructor runs and only when Spring manages the
    * instance; toApiTask dereferences it.
    */
   @Autowired
   protected RuntimeConfig runtimeConfig;

   public TaskToH4ApiTaskConverter(ApiErrorProvider apiErrorProvider) {
      super(apiErrorProvider);
   }

   @Override
   public <R> H4ApiTask<R> toApiTask(Task<R> task) {
      return new H4ApiTask<>(super.toApiTask(task), runtimeConfig.localSite());
   }
}
