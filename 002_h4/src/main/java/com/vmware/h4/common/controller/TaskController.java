/*
 * Serves task lookups over HTTP in three ways: a bulk poll by a list of ids, a single poll by id,
 * and a filtered, sorted and paged query that subclasses expose through pollAll. Each path reads
 * Task objects from the task repository, taking the caller's principal and admin flag from the
 * security holder on every call, and converts each task to an ApiTask through the shared
 * converter. Bulk poll answers with one property-name header and one row of values per task
 * instead of full objects.
 */
package com.vmware.h4.common.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.common.job.TaskRepo;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.common.jpa.SortingUtil;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.common.util.UUIDUtil;
import com.vmware.h4.jobengine.Task;
import com.vmware.task.rest.api.spaf.TaskQuery;
import com.vmware.task.rest.converter.TaskToApiTaskConverter;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.task.rest.model.TasksPollResponse;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

public abstract class TaskController extends H4BaseController {

   private static final Logger log = LoggerFactory.getLogger(TaskController.class);

   /**
    * Typed with wildcards so one controller can serve any kind of task; all three lookup paths
    * read from it.
    */
   protected final TaskRepo<?, ?> taskRepo;
   protected final TaskToApiTaskConverter apiTaskConverter;
   protected final H4SecurityHolder securityHolder;
   protected final PagingUtil pagingUtil;
   protected final SortingUtil sortingUtil;


   protected TaskController(TaskRepo<?, ?> taskRepo,
                            TaskToApiTaskConverter apiTaskConverter,
                            H4SecurityHolder securityHolder,
                            PagingUtil pagingUtil,
                            SortingUtil sortingUtil) {
      this.taskRepo = taskRepo;
      this.apiTaskConverter = apiTaskConverter;
      this.securityHolder = securityHolder;
      this.pagingUtil = pagingUtil;
      this.sortingUtil = sortingUtil;
   }

   @RequestMapping(method = RequestMethod.POST, value = "/tasks/poll")
   public TasksPollResponse bulkPoll(@RequestBody List<UUID> taskIds) throws JsonProcessingException {
      // Admins fetch the requested ids through findAll, while other callers go through bulkFind
      // with their principal, so the same id list can yield different task sets depending on who
      // asks.
      List<? extends Task<?>> tasks = isAdmin() ? taskRepo.findAll(taskIds) : taskRepo.bulkFind(currentUser(), taskIds);
      // Each ApiTask is flattened into a plain list of values, and the response pairs these rows
      // with ApiTask.PROPERTY_NAMES, so each row must follow that name list position by position.
      List<List<Object>> taskValues = tasks.stream().map(task -> apiTask(task).flatten()).collect(Collectors.toList());

      return new TasksPollResponse(ApiTask.PROPERTY_NAMES, taskValues);
   }

   @RequestMapping(method = RequestMethod.GET, value = "/tasks/{taskId}")
   public ApiTask<?> poll(@PathVariable UUID taskId) {
      // Unlike bulkPoll, this does not branch on the admin flag here; it passes both the user and
      // the flag to the repository and leaves access filtering to it.
      Task<?> task = taskRepo.find(currentUser(), isAdmin(), taskId);
      log.trace("{} is trying to find task {}", currentUser(), taskId);
      return apiTask(task);
   }

   /**
    * Subclasses bind the request parameters and call this; every filter is optional, and an empty
    * Optional leaves that criterion out of the TaskQuery.
    */
   protected QueryResult<? extends ApiTask<?>> pollAll(Optional<String> ids,
                                                              Optional<String> user,
                                                              Optional<Task.State> state,
                                                              Optional<Long> startTimeBefore,
                                                              Optional<Long> startTimeAfter,
                                                              Optional<Long> endTimeBefore,
                                                              Optional<Long> endTimeAfter,
                                                              Optional<String> type,
                                                              Optional<String> resourceId,
                                                              Optional<String> resourceName,
                                                              Optional<List<String>> resourceType,
                                                              Optional<String> sort,
                                                              Optional<Integer> limit,
                                                              Optional<Integer> offset) {

      Optional<List<UUID>> uuids = Optional.empty();
      // The ids filter arrives as a single string holding several ids and is parsed into UUIDs
      // only when it is not blank, so a blank string is treated the same as an absent one.
      if (ObjectUtil.isNotBlank(ids)) {
         uuids = Optional.of(UUIDUtil.fromStringMultipleIds(ids.get(), "ids"));
      }

      Optional<List<SortingInfo>> sortInfo = Optional.empty();
      // The sort text is checked against TaskQuery.SUPPORTED_SORTING_FIELDS while it is parsed; a
      // blank sort leaves sorting unset.
      if (ObjectUtil.isNotBlank(sort)) {
         sortInfo = Optional.of(sortingUtil.sortingInfo(sort.get(), TaskQuery.SUPPORTED_SORTING_FIELDS));
      }

      // Arguments are positional and several neighbours share the type Optional<Long>, so swapping
      // two time bounds would still compile; keep this order in step with the TaskQuery
      // constructor.
      TaskQuery query = new TaskQuery(
            uuids, user, state, startTimeBefore, startTimeAfter, endTimeBefore,
            endTimeAfter, type, resourceId, resourceName, resourceType,
            sortInfo, limit, offset
      );

      // mapItems converts each task in the result to an ApiTask and keeps the QueryResult wrapper.
      return taskRepo.tasks(currentUser(), isAdmin(), query).mapItems(t -> apiTask(t));
   }

   protected String currentUser() {
      return securityHolder.getPrincipal();
   }

   protected boolean isAdmin() {
      return securityHolder.isAdmin();
   }

   /**
    * The raw Task parameter lets tasks with any payload type reach the converter; the suppression
    * covers the unchecked step to ApiTask<Object>.
    */
   @SuppressWarnings("unchecked")
   protected ApiTask<Object> apiTask(Task task) {
      return apiTaskConverter.toApiTask(task);
   }
}
