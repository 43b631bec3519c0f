/*
 * Serves task lookups by site. Each request picks a TaskProvider from the provider factory by site
 * name, and that provider fetches one task, runs a query or bulk-polls a list of ids. The
 * inherited single and bulk poll methods are overridden to call the site-aware versions with the
 * local site from RuntimeConfig, so they answer as if the local site had been named. The query
 * endpoint first checks its raw parameters and converts them into a C4TaskQuery before routing.
 * Bulk polling goes straight to LocalTaskProvider when no local site is configured.
 */
package com.vmware.h4.cloud.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.vmware.h4.api.error.exceptions.BadRequestException;
import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.spaf.C4TaskQuery;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.jobengine.C4TaskRepo;
import com.vmware.h4.cloud.peer.provider.C4ProviderFactory;
import com.vmware.h4.cloud.task.LocalTaskProvider;
import com.vmware.h4.cloud.task.TaskProvider;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.controller.TaskController;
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

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "tasks")
@RestController
public class C4TaskController extends TaskController {
    private static final Logger log = LoggerFactory.getLogger(C4TaskController.class);

    /**
     * Turns a site name into a TaskProvider. Used by pollAll, the site-aware poll and bulkPoll
     * whenever a local site is configured.
     */
    @Autowired
    protected C4ProviderFactory<TaskProvider> taskProviderFactory;

    /**
     * Used only by bulkPoll when no local site is configured, bypassing the factory.
     */
    @Autowired
    protected LocalTaskProvider localTaskProvider;

    /**
     * Gives the local site name used as the default site, and tells bulkPoll whether a local site
     * is configured at all.
     */
    @Autowired
    protected RuntimeConfig runtimeConfig;

    public C4TaskController(C4TaskRepo<?> taskRepo,
                            TaskToApiTaskConverter taskConverter,
                            H4SecurityHolder securityHolder,
                            PagingUtil pagingUtil,
                            SortingUtil sortingUtil) {
        // The raw TaskRepo cast lets a C4TaskRepo with any type argument be passed where the
        // parent constructor takes a TaskRepo.
        super((TaskRepo) taskRepo, taskConverter, securityHolder, pagingUtil, sortingUtil);
    }

    /**
     * Hidden from the Swagger docs. It routes through the site-aware poll with the local site, and
     * the C4ApiTask it gets back is returned as an ApiTask.
     */
    @ApiOperation(value = "Hidden in favor of poll(UUID id, String site)", hidden = true)
    @Override
    public ApiTask<?> poll(@PathVariable UUID taskId) {
        return poll(taskId, runtimeConfig.localSite());
    }

    /**
     * Hidden from the Swagger docs. It calls the site-aware bulkPoll with the local site, so the
     * check for a configured local site there still applies.
     */
    @ApiOperation(value = "Hidden in favor of bulkPoll(List<UUID> ids, String site)", hidden = true)
    @Override
    public TasksPollResponse bulkPoll(@RequestBody List<UUID> taskIds) throws JsonProcessingException {
        return bulkPoll(taskIds, runtimeConfig.localSite());
    }

    /**
     * Matched only when a site request parameter is present. The site name picks the provider,
     * which then loads the task by id.
     */
    @ApiOperation(nickname = "getOne",
            value = "${tasks.getOne.summary}",
            notes = "${tasks.getOne.notes}")
    @RequestMapping(method = RequestMethod.GET, value = "/tasks/{taskId}", params = "site")
    public C4ApiTask<?> poll(@ApiParam(value = "${tasks.poll.taskId}", example = "f61d60d2-698a-46dc-a266-88df27644956",
                                       required = true) @PathVariable UUID taskId,
                             @ApiParam(value = "${tasks.query.site}", example = "site1")
                             @RequestParam String site) {
        return taskProviderFactory.provider(site).getOne(taskId);
    }

    /**
     * Validation runs in order: conflicting filters first, then id parsing, sort parsing and the
     * site check. Only after all of them pass is the query built and routed.
     */
    @ApiOperation(nickname = "queryTasks",
            value = "${tasks.queryTasks.summary}",
            notes = "${tasks.queryTasks.notes}")
    @H4RequestMapping(method = RequestMethod.GET, value = "/tasks")
    public QueryResult<C4ApiTask<?>> pollAll(@ApiParam(example = "site2", value = "${tasks.query.site}")
                                             @RequestParam Optional<String> site,
                                             @ApiParam(example = "2bfb7696-3aa1-49d3-bb40-d9e97df1baba,107102e0-e03b-404e-8e17-0688c657a74b",
                                                       value = "${tasks.query.ids}")
                                             @RequestParam Optional<String> ids,
                                             @ApiParam(example = "org2@site2", value = "${tasks.query.user}")
                                             @RequestParam Optional<String> user,
                                             @ApiParam(example = "org1", value = "${tasks.query.sourceOrg}")
                                             @RequestParam Optional<String> sourceOrg,
                                             @ApiParam(example = "org2", value = "${tasks.query.destinationOrg}")
                                             @RequestParam Optional<String> destinationOrg,
                                             @ApiParam(example = "RUNNING", value = "${tasks.query.state}")
                                             @RequestParam Optional<Task.State> state,
                                             @ApiParam(example = "1499929548951", value = "${tasks.query.startTimeBefore}")
                                             @RequestParam Optional<Long> startTimeBefore,
                                             @ApiParam(example = "1499928548623", value = "${tasks.query.startTimeAfter}")
                                             @RequestParam Optional<Long> startTimeAfter,
                                             @ApiParam(example = "1499929599999", value = "${tasks.query.endTimeBefore}")
                                             @RequestParam Optional<Long> endTimeBefore,
                                             @ApiParam(example = "1499929500000", value = "${tasks.query.endTimeAfter}")
                                             @RequestParam Optional<Long> endTimeAfter,
                                             @ApiParam(example = "failover", value = "${tasks.query.type}")
                                             @RequestParam Optional<String> type,
                                             @ApiParam(example = "C4-ec991bd5-af9d-446a-8599-5b693842c4a3",
                                                       value = "${tasks.query.resourceId}")
                                             @RequestParam Optional<String> resourceId,
                                             @ApiParam(example = "VM-001", value = "${tasks.query.resourceName}")
                                             @RequestParam Optional<String> resourceName,
                                             @ApiParam(example = "vmReplication,vappReplication",
                                                       value = "${tasks.query.resourceType}", allowMultiple = true)
                                             @RequestParam Optional<List<String>> resourceType,
                                             @ApiParam(example = "startTime, state, endTime, user-",
                                                       value = "${tasks.query.sort}")
                                             @RequestParam Optional<String> sort,
                                             @ApiParam(example = "10", value = "${tasks.query.limit}",
                                                       defaultValue = "100")
                                             @RequestParam Optional<Integer> limit,
                                             @ApiParam(example = "10", value = "${tasks.query.offset}",
                                                       defaultValue = "0")
                                             @RequestParam Optional<Integer> offset) {
        // Filtering by both user and destinationOrg is refused with BadRequestException before any
        // other parameter is parsed.
        if (ObjectUtil.isNotBlank(user) && ObjectUtil.isNotBlank(destinationOrg)) {
            log.error("Filtering by both user and destinationOrg is not supported.");
            throw new BadRequestException();
        }

        // The ids filter stays empty unless ids is given. UUIDUtil then turns the comma-separated
        // string, for example "id1,id2", into a list of UUIDs, with "ids" passed as the parameter
        // name.
        Optional<List<UUID>> uuids = Optional.empty();
        if (ObjectUtil.isNotBlank(ids)) {
            uuids = Optional.of(UUIDUtil.fromStringMultipleIds(ids.get(), "ids"));
        }

        // Sort is parsed only when given, and checked against TaskQuery.SUPPORTED_SORTING_FIELDS.
        // The parsed result is then wrapped in an Optional.
        Optional<List<SortingInfo>> sortInfo = Optional.empty();
        if (ObjectUtil.isNotBlank(sort)) {
            sortInfo = Optional.of(sortingUtil.sortingInfo(sort.get(), TaskQuery.SUPPORTED_SORTING_FIELDS));
        }

        // A site that is present but blank is rejected as bad "site" input. Without this check,
        // the blank name would reach the provider factory instead of falling back to the local
        // site.
        if (site.isPresent() && StringUtils.isBlank(site.get())) {
            throw new BadUserInput("site", "");
        }
        // The query keeps the site exactly as requested, possibly empty, while the routing below
        // fills in the local site when it is absent.
        final C4TaskQuery query = new C4TaskQuery(uuids, user, sourceOrg, destinationOrg, state,
                startTimeBefore, startTimeAfter, endTimeBefore, endTimeAfter, type, resourceId, resourceName,
                resourceType, sortInfo, site, limit, offset);
        // For example, site=site2 routes to site2's provider, and no site routes to
        // runtimeConfig.localSite(). Note that orElse evaluates localSite() even when a site is
        // given.
        return taskProviderFactory.provider(site.orElse(runtimeConfig.localSite())).query(query);
    }

    /**
     * Matched only with a site request parameter, and the body is a JSON array of task UUIDs.
     */
    @ApiOperation(nickname = "bulkPoll",
            value = "${tasks.bulkPoll.summary}",
            notes = "${tasks.bulkPoll.notes}")
    @RequestMapping(method = RequestMethod.POST, value = "/tasks/poll", params = "site")
    public TasksPollResponse bulkPoll(@ApiParam(value = "${tasks.bulkPoll.taskIds}", example = "[\"03275f31-92eb-49dc-b4cc-41d7ddc8f00f\"]")
                                          @RequestBody List<UUID> taskIds,
                                      @ApiParam(example = "site1", value = "${tasks.query.site}")
                                          @RequestParam String site) throws JsonProcessingException {
        // without a configured local site, fall back on the local bulk poll
        if (!runtimeConfig.isLocalSiteConfigured()) {
            // Here the site argument is ignored entirely.
            return localTaskProvider.bulkPoll(taskIds);
        }
        // With a local site configured, the site argument alone picks the provider that answers
        // for every id in the list.
        return taskProviderFactory.provider(site).bulkPoll(taskIds);
    }
}
