/*
 * Reads HBR task state in bulk through the property collector of the server's replication manager.
 * Callers start from replication group references. bulkFindRecentVmTasks walks from each group to
 * its VMs and gathers their recent task ids, and bulkGetTaskInfos then fetches the info property
 * of those tasks. findActiveMoveTask joins both to pick a move task that has not reached success
 * or error. The filter and property specs are built once in the constructor and shared by every
 * query. Each query opens its own connection through doPropertyCollection, which pages through
 * results and hands every returned object to a callback.
 */
package com.vmware.h4.replicator.util;

import static com.vmware.vim.binding.hbr.replica.TaskInfo.State.error;
import static com.vmware.vim.binding.hbr.replica.TaskInfo.State.success;

import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.Task;
import com.vmware.vim.binding.hbr.replica.TaskInfo;
import com.vmware.vim.binding.hbr.replica.VirtualMachine;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveOptions;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.util.MoRef;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Helper class for finding HBR tasks.
 */
@Service
public class HbrTaskFinder {

    private static final Logger log = LoggerFactory.getLogger(HbrTaskFinder.class);

    public static final String MOVE_TASK_OPERATION = "virtualMachineMove";

    private static final String VMS_PROPERTY = "vms";
    private static final String TASK_INFO_PROPERTY = "info";
    private static final String RECENT_TASKS_PROPERTY = "recentTasks";

    protected final HbrConnector hbrConnector;

    protected final ExceptionConversionService exceptionConverter;

    protected final PropertySpec taskInfoPropSpec;

    protected final PropertySpec vmPropertySpec;

    protected final TraversalSpec traversalSpec;

    protected final PropertySpec groupVmsPropertySpec;

    protected final TypeName taskTypeName;

    /**
     * Builds the reusable specs. The traversal goes from a ReplicationGroup across its vms
     * property to the VM objects, where vmPropertySpec asks for recentTasks. groupVmsPropertySpec
     * reports the group's own vms so VMs can later be matched back to their group. The traversal's
     * nested selection array is empty, so it stops one hop from the group.
     */
    @Autowired
    public HbrTaskFinder(
            PropertyCollectorUtil pcUtil,
            HbrConnector hbrConnector,
            ExceptionConversionService exceptionConverter) {
        this.hbrConnector = hbrConnector;
        this.taskTypeName = pcUtil.getTypeName(Task.class);
        this.exceptionConverter = exceptionConverter;

        this.traversalSpec = new TraversalSpec(
                "vmSpec", pcUtil.getTypeName(ReplicationGroup.class), VMS_PROPERTY,
                Boolean.FALSE, new SelectionSpec[0]);

        // Used only for task objects named directly by buildTaskFilterSpec, with no traversal; it
        // requests the info property of Task objects.
        this.taskInfoPropSpec = new PropertySpec(
                taskTypeName,
                Boolean.TRUE,
                new String[] { TASK_INFO_PROPERTY });

        this.vmPropertySpec = new PropertySpec();
        vmPropertySpec.setType(pcUtil.getTypeName(VirtualMachine.class));
        vmPropertySpec.setPathSet(new String[] {RECENT_TASKS_PROPERTY});
        vmPropertySpec.setAll(false);

        this.groupVmsPropertySpec = new PropertySpec();
        groupVmsPropertySpec.setType(pcUtil.getTypeName(ReplicationGroup.class));
        groupVmsPropertySpec.setPathSet(new String[] {VMS_PROPERTY});
        groupVmsPropertySpec.setAll(false);
    }

    /**
     * Bulk get all the taskInfo props of the provided tasks.
     *
     * @param taskMoIds Task moIds to search for
     * @return Map of taskInfos
     */
    public Map<String, TaskInfo> bulkGetTaskInfos(Collection<String> taskMoIds) {
        // Returning early skips opening a connection and sending a filter with an empty object
        // set.
        if (taskMoIds.isEmpty()) {
            return Collections.emptyMap();
        }

        FilterSpec filterSpec = buildTaskFilterSpec(taskMoIds);
        // Keys of the result are task moId values; ids the collector does not return have no
        // entry.
        return collectTasks(filterSpec);
    }

    /**
     * Find if there is an active hbr move task for the provided hbr group.
     *
     * @param groupRef group ref to search
     * @return active move task MoId if found, otherwise {@link Optional#empty()}.
     */
    public Optional<String> findActiveMoveTask(ManagedObjectReference groupRef) {
        // Only this one group is queried, so the map either holds its id or is empty when none of
        // its VMs reported recent tasks.
        Map<String, List<TaskInfo>> tasks = bulkGetRecentVmTaskInfos(Collections.singletonList(groupRef));
        if (tasks.containsKey(groupRef.getValue())) {
            // Null entries come from task ids whose info was not returned. Of the rest, the first
            // move task still outside success and error wins, in the order the ids were listed.
            Optional<ManagedObjectReference> foundRef = tasks.get(groupRef.getValue()).stream()
                    .filter(taskInfo -> taskInfo != null)
                    .filter(taskInfo -> MOVE_TASK_OPERATION.equals(taskInfo.getOperation()))
                    .filter(taskInfo -> !success.equals(taskInfo.getState()) &&
                            !error.equals(taskInfo.getState()))
                    .map(t -> t.task)
                    .findFirst();

            if (foundRef.isPresent()) {
                return Optional.of(foundRef.get().getValue());
            }
        }

        return Optional.empty();
    }

    /**
     * Bulk find recent hbr vm tasks for the provided hbr groups.
     *
     * @param groupRefs group refs to search
     * @return Map of groupMoIds to hbr vm task moIds
     */
    public Map<String, List<String>> bulkFindRecentVmTasks(List<ManagedObjectReference> groupRefs) {
        if (groupRefs.isEmpty()) {
            return Collections.emptyMap();
        }

        // The collector returns VM and group objects as separate contents, and a VM's content does
        // not name its group, so both maps are filled independently and joined afterwards.
        final Map<String, String> vmToGroupMoId = new HashMap<>();
        final Map<String, List<String>> vmToTaskMoIds = new HashMap<>();

        FilterSpec filterSpec = buildGroupFilterSpec(groupRefs);
        doPropertyCollection(filterSpec, foundObject -> {
            for (DynamicProperty prop : foundObject.propSet) {
                switch(prop.getName()) {
                    case RECENT_TASKS_PROPERTY:
                        vmToTaskMoIds.put(
                                foundObject.getObj().getValue(),
                                Arrays.stream((ManagedObjectReference[]) prop.getVal())
                                        .map(ref -> ref.getValue())
                                        .collect(Collectors.toList()));
                        break;
                    case VMS_PROPERTY:
                        // Each group lists its VMs; a VM listed by two groups keeps whichever
                        // group was processed last.
                        Arrays.stream((ManagedObjectReference[]) prop.getVal())
                                .forEach(vmRef ->
                                        vmToGroupMoId.put(
                                                vmRef.getValue(),
                                                foundObject.getObj().getValue()));
                        break;
                    default:
                        log.warn("Unhandled property name: {}, value: {}, for obj: {}",
                                prop.getName(),
                                prop.getVal(),
                                foundObject.getObj().getValue());
                }
            }
        });

        // Join step: VMs without a recentTasks entry are dropped, and VMs of the same group are
        // merged by concatenation. Example: group G with v1 having [t1] and v2 having [t2, t3]
        // yields G -> [t1, t2, t3], ordered by the HashMap iteration of the VMs. Groups none of
        // whose VMs reported tasks are absent from the result.
        return vmToGroupMoId.entrySet().stream()
                .filter(e -> vmToTaskMoIds.containsKey(e.getKey()))
                .collect(Collectors.toMap(e -> e.getValue(), e -> vmToTaskMoIds.get(e.getKey()),
                        (a, b) -> Stream.concat(a.stream(), b.stream()).collect(Collectors.toList())));
    }

    /**
     * Maps each returned object's moId value to its info property cast to TaskInfo; a repeated
     * moId overwrites the earlier entry.
     */
    protected Map<String, TaskInfo> collectTasks(FilterSpec filterSpec) {
        final Map<String, TaskInfo> taskInfos = new HashMap<>();
        doPropertyCollection(filterSpec, foundObject -> {
            for (DynamicProperty prop : foundObject.propSet) {
                switch(prop.getName()) {
                    case TASK_INFO_PROPERTY:
                        taskInfos.put(
                                foundObject.getObj().getValue(),
                                (TaskInfo) prop.getVal());
                        break;
                    default:
                        log.warn("Unhandled property name: {}, value: {}, for obj: {}",
                                prop.getName(),
                                prop.getVal(),
                                foundObject.getObj().getValue());
                }
            }
        });
        return taskInfos;
    }

    /**
     * Helper method for doing a property collection using the provided FilterSpec.
     *
     * @param spec FilterSpec
     * @param objectProcessor ObjectContent processor
     */
    protected void doPropertyCollection(
            FilterSpec spec,
            Consumer<ObjectContent> objectProcessor) {
        // A fresh connection is acquired per call and closed by try-with-resources when collection
        // ends or fails.
        try (VlsiConnection hbrConnection = hbrConnector.acquire()) {

            // The property collector is reached through the replication manager stub on the fixed
            // moId HbrUtil.REPLICATION_MANAGER_MOID.
            final ReplicationManager mgr = hbrConnection.createStub(ReplicationManager.class, HbrUtil.REPLICATION_MANAGER_MOID);
            final PropertyCollector pc = hbrConnection.createStub(PropertyCollector.class, mgr.getPropertyCollector());

            // Results arrive in pages: the first call starts the retrieval and each continue call
            // passes the previous page's token. The loop stops on a null result, an empty page, or
            // a page without a token, the last meaning no more pages remain.
            for (RetrieveResult result = pc.retrievePropertiesEx(new FilterSpec[] {spec}, new RetrieveOptions());
                    result != null && result.getObjects().length > 0;
                    result = pc.continueRetrievePropertiesEx(result.token)) {

                for (ObjectContent foundObject : result.objects) {
                    objectProcessor.accept(foundObject);
                }

                if (result.token == null) {
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception, including one thrown by objectProcessor, is logged and rethrown
            // unchecked, so callers see a RuntimeException wrapping the cause.
            log.error("Unable to call property collector", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Bulk get TaskInfos for any recent vm tasks for the provided hbr groups.
     *
     * @param groupRefs groups refs to search
     * @return Map of group moids to their list of recent vm tasks
     */
    protected Map<String, List<TaskInfo>> bulkGetRecentVmTaskInfos(List<ManagedObjectReference> groupRefs) {
        // Two round trips: first the task ids per group, then the infos of all those ids flattened
        // into one query.
        final Map<String, List<String>> taskMoIds = bulkFindRecentVmTasks(groupRefs);
        final Map<String, TaskInfo> taskInfos = bulkGetTaskInfos(taskMoIds.values().stream()
                .flatMap(list -> list.stream())
                .collect(Collectors.toList()));

        // Each id is replaced by its TaskInfo; an id missing from taskInfos becomes a null
        // element, which findActiveMoveTask filters out.
        return taskMoIds.entrySet().stream().collect(Collectors.toMap(
                e -> e.getKey(),
                e -> e.getValue().stream()
                        .map(moId -> taskInfos.get(moId))
                        .collect(Collectors.toList())));
    }

    /**
     * One ObjectSpec per moId, typed as Task, with no traversal; missing objects are requested to
     * be reported in the results.
     */
    protected FilterSpec buildTaskFilterSpec(Collection<String> taskMoIds) {
        final FilterSpec spec = new FilterSpec();
        spec.setPropSet(new PropertySpec[] {taskInfoPropSpec});
        spec.setObjectSet(taskMoIds.stream()
                .map(moId -> new ObjectSpec(new MoRef<>(Task.class, moId), false, new SelectionSpec[0]))
                .toArray(ObjectSpec[]::new));
        spec.setReportMissingObjectsInResults(true);

        return spec;
    }

    /**
     * Each group is a starting object whose own properties are reported (skip is false) and from
     * which traversalSpec reaches its VMs. The two property specs then apply by type: vms to
     * groups and recentTasks to VMs.
     */
    protected FilterSpec buildGroupFilterSpec(List<ManagedObjectReference> groupRefs) {
        final FilterSpec spec = new FilterSpec();
        spec.setPropSet(new PropertySpec[] {vmPropertySpec, groupVmsPropertySpec});
        spec.setObjectSet(groupRefs.stream()
                .map(ref -> new ObjectSpec(ref, false, new SelectionSpec[] {traversalSpec}))
                .toArray(ObjectSpec[]::new));
        spec.setReportMissingObjectsInResults(true);

        return spec;
    }
}
