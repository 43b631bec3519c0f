/*
 * Serves API task reads from the local task repository, always on behalf of the current caller.
 * Each method passes the principal and whether the caller is any admin to the repository, which
 * scopes the result, then converts each stored task to its API form. Bulk polls return flattened
 * rows with one shared header of property names.
 */
package com.vmware.h4.manager.task;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.h4.manager.api.spaf.H4TaskQuery;
import com.vmware.h4.manager.converters.TaskToH4ApiTaskConverter;
import com.vmware.h4.manager.jobengine.ManagerTaskRepo;
import com.vmware.task.rest.model.TasksPollResponse;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LocalTaskProvider implements TaskProvider {
   private static final Logger log = LoggerFactory.getLogger(LocalTaskProvider.class);

   @Autowired
   protected ManagerTaskRepo<?> taskRepo;

   @Autowired
   protected H4SecurityHolder securityHolder;

   @Autowired
   protected TaskToH4ApiTaskConverter apiTaskConverter;

   @Override
   public H4ApiTask<?> getOne(UUID taskId) {
      log.trace("{} is trying to find task {}", securityHolder.getPrincipal(), taskId);
      // The repository receives both the principal and the admin flag, so scoping the lookup by
      // caller is left to it.
      Task<?> task = taskRepo.find(securityHolder.getPrincipal(), securityHolder.isAnyAdmin(), taskId);
      return apiTaskConverter.toApiTask(task);
   }

   @Override
   public QueryResult<H4ApiTask<?>> query(H4TaskQuery query) {
      // Items are converted through mapItems, so the query result keeps its own wrapping around
      // the converted tasks.
      return taskRepo.tasks(securityHolder.getPrincipal(), securityHolder.isAnyAdmin(), query)
              .mapItems(apiTaskConverter::toApiTask);
   }

   @Override
   public TasksPollResponse bulkPoll(List<UUID> taskIds) {
      // Admins fetch the ids with no principal filter, while others go through bulkFind with their
      // principal.
      List<List<Object>> tasks = (securityHolder.isAnyAdmin() ?
              taskRepo.findAll(taskIds) :
              taskRepo.bulkFind(securityHolder.getPrincipal(), taskIds))
              .stream()
              .map(task -> apiTaskConverter.toApiTask(task).flatten())
              .collect(Collectors.toList());

      // Each row comes from flatten and is sent with H4ApiTask.PROPERTY_NAMES as the shared column
      // names.
      return new TasksPollResponse(H4ApiTask.PROPERTY_NAMES, tasks);
   }
}
