/*
 * Serves task lookups for the manager. Each request goes either to LocalTaskProvider or to a
 * per-site TaskProvider chosen by ManagerProviderFactory. The single-argument poll and bulkPoll
 * overloads fill in the configured local site and forward to the site-aware versions, which are
 * mapped only when a site parameter is present. Bulk polling stays local whenever no local site is
 * configured. The query endpoint parses the ID list and sort expression, packs every filter into
 * an H4TaskQuery and hands it to the chosen site's provider. The repo, converter, security holder
 * and paging and sorting helpers go to the base TaskController.
 */
package com.vmware.h4.manager.controller;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.controller.TaskController;
import com.vmware.h4.common.job.TaskRepo;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.common.jpa.SortingUtil;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.common.util.UUIDUtil;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.h4.manager.api.spaf.H4TaskQuery;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.converters.TaskToH4ApiTaskConverter;
import com.vmware.h4.manager.peer.provider.ManagerProviderFactory;
import com.vmware.h4.manager.task.LocalTaskProvider;
import com.vmware.h4.manager.task.TaskProvider;
import com.vmware.task.rest.api.spaf.TaskQuery;
import com.vmware.task.rest.model.TasksPollResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller for tasks.
 */
@Api(tags = "tasks")
@RestController
public class ManagerTaskController extends TaskController {
  /**
   * Resolves a TaskProvider from an optional site name and is used by every site-aware lookup in
   * this class.
   */
  @Autowired
  protected ManagerProviderFactory<TaskProvider> taskProviderFactory;

  /**
   * Used only by bulkPoll when no local site is configured, bypassing the factory.
   */
  @Autowired
  protected LocalTaskProvider localTaskProvider;

  /**
   * Supplies the local site name and whether a local site is configured.
   */
  @Autowired
  protected RuntimeConfig runtimeConfig;

  public ManagerTaskController(TaskRepo<?, ?> taskRepo,
                        TaskToH4ApiTaskConverter taskConverter,
                        H4SecurityHolder securityHolder,
                        PagingUtil pagingUtil,
                        SortingUtil sortingUtil) {
    // The raw TaskRepo cast drops the two wildcard type arguments before the repo is passed on, so
    // no generic check happens at this point.
    super((TaskRepo) taskRepo, taskConverter, securityHolder, pagingUtil, sortingUtil);
  }

  /**
   * Poll multiple tasks on the local site.
   *
   * @param taskIds task IDs
   * @return tasks data
   */
  public TasksPollResponse bulkPoll(@RequestBody List<UUID> taskIds) {
    // A null localSite() becomes Optional.empty(). The two-argument overload still checks
    // isLocalSiteConfigured before the site is used.
    return bulkPoll(taskIds, Optional.ofNullable(runtimeConfig.localSite()));
  }

  @ApiOperation(
      nickname = "bulkPoll",
      value = "${tasks.bulkPoll.summary}",
      notes = "${tasks.bulkPoll.notes}"
  )
  @H4RequestMapping(method = RequestMethod.POST, value = "/tasks/poll", params = "site")
  public TasksPollResponse bulkPoll(@RequestBody List<UUID> taskIds,
                                    @ApiParam(
                                        value = "${tasks.query.site}",
                                        example = "site1"
                                    )
                                    @RequestParam Optional<String> site) {
    // Without a configured local site, the site argument is ignored entirely, even if the caller
    // named one.
    if (!runtimeConfig.isLocalSiteConfigured()) {
      return localTaskProvider.bulkPoll(taskIds);
    }
    // Once a local site is configured, even an empty site Optional goes through the factory
    // instead of the local provider.
    return taskProviderFactory.provider(site).bulkPoll(taskIds);
  }

  /** H4-specific tasks query. */
  @ApiOperation(
      nickname = "queryTasks",
      value = "${tasks.queryTasks.summary}",
      notes = "${tasks.queryTasks.notes}"
  )
  @H4RequestMapping(method = RequestMethod.GET, value = "/tasks")
  public QueryResult<H4ApiTask<?>> pollAll(
      @ApiParam(
          value = "${tasks.query.site}",
          example = "site2"
      )
      @RequestParam Optional<String> site,
      @ApiParam(
          value = "${tasks.query.ids}",
          example = "2bfb7696-3aa1-49d3-bb40-d9e97df1baba,107102e0-e03b-404e-8e17-0688c657a74b"
      )
      @RequestParam Optional<String> ids,
      @ApiParam(
          value = "${tasks.query.user}",
          example = "System"
      )
      @RequestParam Optional<String> user,
      @ApiParam(
          value = "${tasks.query.state}",
          example = "RUNNING"
      )
      @RequestParam Optional<Task.State> state,
      @ApiParam(
          value = "${tasks.query.startTimeBefore}",
          example = "1499929548951"
      )
      @RequestParam Optional<Long> startTimeBefore,
      @ApiParam(
          value = "${tasks.query.startTimeAfter}",
          example = "1499928548623"
      )
      @RequestParam Optional<Long> startTimeAfter,
      @ApiParam(
          value = "${tasks.query.endTimeBefore}",
          example = "1499929599999"
      )
      @RequestParam Optional<Long> endTimeBefore,
      @ApiParam(
          value = "${tasks.query.endTimeAfter}",
          example = "1499929500000"
      )
      @RequestParam Optional<Long> endTimeAfter,
      @ApiParam(
          value = "${tasks.query.type}",
          example = "failover"
      )
      @RequestParam Optional<String> type,
      @ApiParam(
          value = "${tasks.query.resourceId}",
          example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3"
      )
      @RequestParam Optional<String> resourceId,
      @ApiParam(
          value = "${tasks.query.resourceName}",
          example = "VM-001"
      )
      @RequestParam Optional<String> resourceName,
      @ApiParam(
          value = "${tasks.query.resourceType}",
          example = "replication",
          allowMultiple = true
      )
      @RequestParam Optional<List<String>> resourceType,
      @ApiParam(
          value = "${tasks.query.sort}",
          example = "startTime, state, endTime, user-"
      )
      @RequestParam Optional<String> sort,
      @ApiParam(
          value = "${tasks.query.limit}",
          defaultValue = "100",
          example = "10"
      )
      @RequestParam Optional<Integer> limit,
      @ApiParam(
          value = "${tasks.query.offset}",
          defaultValue = "0",
          example = "10"
      )
      @RequestParam Optional<Integer> offset) {
    // Stays empty unless the ids parameter is non-blank, so an absent or blank value yields
    // Optional.empty() rather than an empty list.
    Optional<List<UUID>> uuids = Optional.empty();
    if (ObjectUtil.isNotBlank(ids)) {
      // The ids value, comma-separated in the API example, becomes a list of UUIDs, so the two-ID
      // example gives a two-element list; "ids" is passed along as the parameter name.
      uuids = Optional.of(UUIDUtil.fromStringMultipleIds(ids.get(), "ids"));
    }
    Optional<List<SortingInfo>> sortInfo = Optional.empty();
    if (ObjectUtil.isNotBlank(sort)) {
      // Sort fields are checked against TaskQuery.SUPPORTED_SORTING_FIELDS from the generic task
      // query.
      sortInfo = Optional.of(
          sortingUtil.sortingInfo(sort.get(), TaskQuery.SUPPORTED_SORTING_FIELDS));
    }
    // The constructor is positional, and the four time bounds share the type Optional<Long>, so
    // swapping any two of them still compiles but filters on the wrong bound.
    H4TaskQuery query = new H4TaskQuery(uuids, user, state,
        startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter,
        type, resourceId, resourceName, resourceType, sortInfo, site,
        limit, offset);

    // limit and offset are forwarded untouched, because the defaults 100 and 0 exist only in the
    // API documentation. The site both chooses the provider and travels inside the query.
    return taskProviderFactory.provider(site).query(query);
  }

  /**
   * Poll a task. This version won`t support multiple sites.
   *
   * @param taskId task ID
   * @return task data
   */
  @Override
  public H4ApiTask<?> poll(@PathVariable UUID taskId) {
    // Overrides the base single-argument poll and fills in the local site. A null local site
    // becomes an empty Optional for the factory.
    return poll(taskId, Optional.ofNullable(runtimeConfig.localSite()));
  }

  @ApiOperation(
      nickname = "getOne",
      value = "${tasks.getOne.summary}",
      notes = "${tasks.getOne.notes}"
  )
  @H4RequestMapping(method = RequestMethod.GET, value = "/tasks/{taskId}", params = "site")
  public H4ApiTask<?> poll(
      @ApiParam(
          value = "${tasks.bulkPoll.taskIds}",
          example = "03275f31-92eb-49dc-b4cc-41d7ddc8f00f"
      )
      @PathVariable UUID taskId,
      @ApiParam(
          value = "${tasks.query.site}",
          example = "site1"
      )
      @RequestParam Optional<String> site) {
    // Unlike bulkPoll, there is no isLocalSiteConfigured check here, so every single-task lookup
    // goes through the factory.
    return taskProviderFactory.provider(site).getOne(taskId);
  }

}
