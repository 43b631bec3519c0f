/*
 * Republishes the shared task controller's listing endpoint under the replicator's H4 request
 * mapping, with the same behaviour. Every query parameter is optional and is passed, in the same
 * order, to the base pollAll. The constructor gives the base class the task repo, the converter,
 * the security holder and the paging and sorting helpers.
 */
package com.vmware.h4.replicator.controller;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.controller.TaskController;
import com.vmware.h4.common.job.TaskRepo;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.common.jpa.SortingUtil;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.jobengine.Task;
import com.vmware.task.rest.converter.TaskToApiTaskConverter;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.Optional;

import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ReplicatorTaskController extends TaskController {

   public ReplicatorTaskController(TaskRepo<?, ?> taskRepo, TaskToApiTaskConverter taskConverter, H4SecurityHolder securityHolder, PagingUtil pagingUtil, SortingUtil sortingUtil) {
      // The cast to the raw TaskRepo type drops the two wildcard type arguments before the repo is
      // passed to the base constructor.
      super((TaskRepo) taskRepo, taskConverter, securityHolder, pagingUtil, sortingUtil);
   }

   /**
    * Overriding the method attaches H4RequestMapping for GET /tasks. The body only delegates to
    * the base class.
    */
   @H4RequestMapping(method = RequestMethod.GET, value = "/tasks")
   @Override
   public QueryResult<? extends ApiTask<?>> pollAll(@RequestParam Optional<String> ids,
                                                    @RequestParam Optional<String> user,
                                                    @RequestParam Optional<Task.State> state,
                                                    @RequestParam Optional<Long> startTimeBefore,
                                                    @RequestParam Optional<Long> startTimeAfter,
                                                    @RequestParam Optional<Long> endTimeBefore,
                                                    @RequestParam Optional<Long> endTimeAfter,
                                                    @RequestParam Optional<String> type,
                                                    @RequestParam Optional<String> resourceId,
                                                    @RequestParam Optional<String> resourceName,
                                                    @RequestParam Optional<List<String>> resourceType,
                                                    @RequestParam Optional<String> sort,
                                                    @RequestParam Optional<Integer> limit,
                                                    @RequestParam Optional<Integer> offset) {
      // The argument order must match the base signature exactly. Several neighbours share a type,
      // such as the four Optional<Long> time bounds and the Optional<String> filters. A swap
      // between them would still compile but would filter on the wrong field, for example
      // startTimeAfter read as startTimeBefore.
      return super.pollAll(ids, user, state, startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter, type, resourceId, resourceName, resourceType, sort, limit, offset);
   }
}
