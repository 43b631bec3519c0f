/*
 * Stores job-engine tasks as JPA entities and turns rows back into Task objects. Progress and
 * last-update times are kept only in two in-memory maps, while results, errors and warnings are
 * stored as JSON strings written and read by one Jackson mapper. A task's id comes from the
 * caller's idempotency token when there is one, so a repeated create hits the primary key and
 * returns the stored task instead. The paged query builds composable JPA Specifications, scoped to
 * the owner unless the caller is an admin, and drops private tasks. The in-memory entries are
 * seeded by progress and touch, and removed on complete, fail, delete or a failed create.
 */
package com.vmware.h4.common.job;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.api.error.exceptions.TaskNotFoundException;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.job.jpa.JpaTaskRepository;
import com.vmware.h4.common.job.jpa.TaskEntityBase;
import com.vmware.h4.common.job.jpa.WorkflowInfoEntity;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.common.util.Idempotency;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.exceptions.common.TaskAbortedException;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.TaskRepository;
import com.vmware.h4.jobengine.TaskWarning;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.task.rest.api.spaf.TaskQuery;
import com.vmware.task.rest.client.TaskResultHelper;
import com.vmware.task.rest.model.ResultWarning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;

import org.apache.commons.lang.StringUtils;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Generic over the result type R and the entity type T; subclasses supply the concrete entity
 * through newTaskEntity and may override the protected conversion and query hooks.
 */
public abstract class TaskRepo<R, T extends TaskEntityBase> implements TaskRepository<R> {

   /**
    * A TypeReference keeps the element type of the list for Jackson, which a plain List.class
    * would lose to erasure.
    */
   protected static final TypeReference<List<ResultWarning>> LIST_OF_WARNINGS = new TypeReference<List<ResultWarning>>() {
   };

   protected static final Logger log = LoggerFactory.getLogger(TaskRepo.class);

   /**
    * and() with no terms is an empty conjunction, which matches every row; admins use it as their
    * base filter so they see all owners.
    */
   protected final Specification<T> SPEC_TRUE = (root, query, builder) -> {
      return builder.and();
   };

   /**
    * Newest tasks first when the query gives no sort of its own.
    */
   protected final Sort DEFAULT_SORT = Sort.by(Sort.Direction.DESC, "startTime");

   protected final JpaTaskRepository<T> taskRepository;
   protected final GenericServerExceptionProvider serverExceptionProvider;
   protected final ApiErrorProvider apiErrorProvider;
   protected final PagingUtil pagingUtil;
   protected final TransactionTemplate transactionTemplate;
   protected final TaskResultHelper taskResultHelper;

   protected final ObjectMapper mapper = new ObjectMapper();
   /**
    * Progress per task id, held only in this process; toTask reads a missing entry as 100.
    */
   protected final Map<UUID, Integer> taskProgressInfos = new ConcurrentHashMap<>();
   /**
    * Last activity per task id, in epoch milliseconds as taken from System.currentTimeMillis in
    * touch.
    */
   protected final Map<UUID, Long> taskLastUpdatedInfos = new ConcurrentHashMap<>();

   public TaskRepo(JpaTaskRepository<T> taskRepository,
                   GenericServerExceptionProvider serverExceptionProvider,
                   ApiErrorProvider apiErrorProvider,
                   PagingUtil pagingUtil,
                   TransactionTemplate transactionTemplate,
                   TaskResultHelper taskResultHelper
   ) {
      this.taskRepository = taskRepository;
      this.serverExceptionProvider = serverExceptionProvider;
      this.apiErrorProvider = apiErrorProvider;
      this.pagingUtil = pagingUtil;
      this.transactionTemplate = transactionTemplate;
      this.taskResultHelper = taskResultHelper;
   }

   /**
    * Factory for the subclass's entity; create fills the new instance in through initNewTask.
    */
   public abstract T newTaskEntity();

   @Transactional
   public void save(T taskEntity){
      taskRepository.save(taskEntity);
   }

   @Transactional
   public void failRunningTasks() {
      // Every task still marked running is closed with the same serialized TaskAbortedException.
      Exception error = new TaskAbortedException();
      String errorStr = null;
      try {
         ApiError apiError = apiErrorProvider.convertException(error);
         errorStr = mapper.writeValueAsString(apiError);
      } catch (Exception e) {
         // A serialization failure only logs; the tasks are still failed, with a null error
         // column, and deserializeError later reads that as a GenericServerException.
         log.warn("Failed to serialize error {} when failing running tasks", error, e);
      }
      taskRepository.failRunningTasks(errorStr, new Date());
   }

   @Transactional
   public void deleteOldTasks(Date beforeDate) {
      taskRepository.deleteOldTasks(beforeDate);
   }

   @Transactional
   public void deleteOldTasks(Set<String> types, Date beforeDate) {
      // Null or blank type names are dropped first; if none remain, no delete query is issued at
      // all.
      Set<String> typesWithoutNullOrEmpty = types.stream().filter(s -> !StringUtils.isBlank(s))
            .collect(Collectors.toSet());
      if (!typesWithoutNullOrEmpty.isEmpty()) {
         taskRepository.deleteOldTasks(typesWithoutNullOrEmpty, beforeDate);
      }
   }

   @Override
   public Task<R> create(String user, WorkflowInfo workflowInfo) {
      // Holds the new task's id so the finally block can drop its in-memory entries when the
      // transaction does not complete; it is reset to null once the insert commits, so a
      // successfully created task keeps its progress of 0.
      AtomicReference<UUID> taskIdToClean = new AtomicReference<>();
      try {
         //try block as we might reset the previously saved state of task
         T entity = transactionTemplate.execute(ts -> {
            T taskEntity = newTaskEntity();
            initNewTask(taskEntity, user, workflowInfo);
            taskIdToClean.set(taskEntity.getId());

            // Seeds progress 0 and a last-update time before the row is saved, so the entity is
            // tracked from the start.
            progress(user, taskEntity.getId(), 0);
            taskRepository.save(taskEntity);
            return taskEntity;
         });
         //we cannot be here if data integrity violation exception was thrown
         taskIdToClean.set(null);
         // Converted from the entity just saved, without reading the row back.
         return toTask(entity.getId(), entity);
      } catch (DataIntegrityViolationException e) {
         // check if the exception is PrimaryKey violation
         if (e.getCause() instanceof ConstraintViolationException
                 && ((ConstraintViolationException) e.getCause()).getConstraintName().equals("task_pkey")) {
            // If so, then the we tried persisting a task with the same idempotency token
            return transactionTemplate.execute(ts -> toAlreadyStartedTask(Idempotency.get(), taskRepository.getById(Idempotency.get())));
         } else {
            // Any other integrity violation, or a different constraint name, is passed on
            // unchanged.
            throw e;
         }
      } finally {
         // Runs on every exit path; the id is still set here only when the transaction lambda
         // threw or did not finish.
         UUID taskId = taskIdToClean.get();
         if (taskId != null) {
            clearInMemoryState(taskId);
         }
      }

   }

   /**
    * Sets id, owner, workflow details, RUNNING state and start time; create calls this inside its
    * transaction before the first save.
    */
   public void initNewTask(T taskEntity, String user, WorkflowInfo workflowInfo) {
      UUID token = Idempotency.get();
      // With an idempotency token the id is deterministic, so a second create with the same token
      // collides on the primary key; without one a random id is used.
      taskEntity.setId(token == null ? UUID.randomUUID() : token);
      taskEntity.setUsername(user);
      taskEntity.setWorkflowInfoEntity(WorkflowInfoEntity.fromWorkflowInfo(workflowInfo));
      taskEntity.setState(Task.State.RUNNING);
      taskEntity.setStartTime(new Date());
   }

   @Override
   @Transactional
   public void markAsRunning(String user, UUID taskId) {
      // The state is passed as the enum's string form, the same form toTask reads back with
      // Task.State.valueOf.
      taskRepository.updateState(taskId, user, Task.State.RUNNING.toString());
   }

   @Transactional
   public int updateWorkflowResourceName(String resourceId, String name) {
      return taskRepository.updateWorkflowResourceName(resourceId, name);
   }

   @Transactional
   public int updateWorkflowResourceId(String oldResourceId, String newResourceId) {
      return taskRepository.updateWorkflowResourceId(oldResourceId, newResourceId);
   }

   /**
    * Only the in-memory map is updated; nothing is written to the database, and touch also
    * refreshes the last-update time.
    */
   @Override
   public void progress(String user, UUID taskId, int progress) {
      taskProgressInfos.put(taskId, progress);
      touch(user, taskId);
   }

   @Override
   public Task<R> complete(String user, UUID taskId, R result) {
      // Progress is set to 100 so the task returned by find inside the transaction shows it;
      // clearInMemoryState then drops the entry, and later reads fall back to the default of 100.
      progress(user, taskId, 100);

      String resultStr = null;
      try {
         if (result != null) {
            // A null result stays a null column; a result that cannot be serialized is logged and
            // also stored as null, while its result type is still recorded.
            resultStr = mapper.writeValueAsString(result);
         }
      } catch (Exception e) {
         log.warn("Failed to serialized result {} of task {}", result, taskId, e);
      }
      // date and result being used in the below transaction closure
      Date completionDate = new Date();
      // Copied into an effectively final local because the transaction lambda cannot capture
      // resultStr, which is assigned twice.
      String _resultStr = resultStr;

      // The update and the re-read run in one transaction, so the returned task reflects the
      // completed row.
      Task<R> task = transactionTemplate.execute(ts -> {
         taskRepository.complete(taskId, user, _resultStr,
                 TaskResultHelper.determineResultType(result), completionDate);
         return find(user, taskId);
      });
      // cleanup in memory state
      clearInMemoryState(taskId);
      return task;
   }

   @Override
   public Task<R> fail(String user, UUID taskId, Exception error) {
      // Same sequence as complete: progress 100, serialize, update and re-read in one transaction,
      // then clear the in-memory entries.
      progress(user, taskId, 100);

      String errorStr = null;
      try {
         ApiError apiError = apiErrorProvider.convertException(error);
         errorStr = mapper.writeValueAsString(apiError);
      } catch (Exception e) {
         log.warn("Failed to serialize error {} of task {}", error, taskId, e);
      }
      // date and error being used in the below transaction closure
      Date completionDate = new Date();
      String _errorStr = errorStr;

      Task<R> task = transactionTemplate.execute(ts -> {
         taskRepository.fail(taskId, user, _errorStr, completionDate);
         return find(user, taskId);
      });
      // cleanup in memory state
      clearInMemoryState(taskId);
      return task;
   }

   @Override
   @Transactional(readOnly = true)
   public Task<R> find(String user, UUID taskId) {
      return find(user, false, taskId);
   }

   @Override
   @Transactional(readOnly = true)
   public Task<R> find(String user, boolean isAdmin, UUID taskId) {
      // The repository applies the owner check unless isAdmin; a null entity makes toTask throw
      // TaskNotFoundException.
      return toTask(taskId, taskRepository.findByIdAndUsername(taskId, user, isAdmin));
   }

   @Override
   @Transactional(readOnly = true)
   public List<Task<?>> bulkFind(String user, List<UUID> taskIds) {
      // An empty id list returns at once, without querying the repository.
      if (taskIds.isEmpty()) {
         return Collections.emptyList();
      } else {
         return toTask(taskRepository.findByUsernameAndTaskIds(user, taskIds));
      }
   }

   @Override
   @Transactional(readOnly = true)
   public List<Task<?>> findAll(String user, boolean isAdmin) {
      return toTask(taskRepository.findByUsername(user, isAdmin));
   }

   @Override
   @Transactional(readOnly = true)
   public List<Task<?>> findAll(List<UUID> taskIds) {
      return toTask(taskRepository.findAllById(taskIds));
   }

   /**
    * Removes the row for this owner, then the two in-memory entries, as clearInMemoryState does.
    */
   @Override
   @Transactional
   public void delete(String user, UUID taskId) {
      taskRepository.deleteByIdAndUsername(taskId, user);
      // cleanup in memory state
      taskProgressInfos.remove(taskId);
      taskLastUpdatedInfos.remove(taskId);
   }

   @Override
   public void touch(String user, UUID taskId) {
      // The user argument is not used; only the task id keys the timestamp.
      taskLastUpdatedInfos.put(taskId, System.currentTimeMillis());
   }

   private List<ResultWarning> toResultWarning(List<TaskWarning> taskWarning) {
      return taskWarning.stream().map(w -> toResultWarning(w)).collect(Collectors.toList());
   }

   protected List<TaskWarning> toTaskWarning(List<ResultWarning> taskWarning) {
      return taskWarning.stream().map(w -> toTaskWarning(w)).collect(Collectors.toList());
   }

   private ResultWarning toResultWarning(TaskWarning taskWarning) {
      // The cause is optional, so a null cause stays null instead of being converted.
      return new ResultWarning(apiErrorProvider.convertException(taskWarning.error),
              taskWarning.cause == null ? null : apiErrorProvider.convertException(taskWarning.cause));
   }

   private TaskWarning toTaskWarning(ResultWarning taskWarning) {
      // Inverse of toResultWarning: API errors read from storage are turned back into exceptions
      // through serverExceptionProvider.
      return new TaskWarning(serverExceptionProvider.get(taskWarning.error),
              taskWarning.cause == null ? null : serverExceptionProvider.get(taskWarning.cause));
   }

   @Override
   @Transactional
   public Task<R> addWarning(String user, UUID taskId, TaskWarning warning) {
      // Warnings are stored as one JSON list, so adding one reads the current list, appends, and
      // rewrites the whole column.
      Task<R> oldTask = find(user, taskId);
      List<TaskWarning> allWarnings = new LinkedList<>(oldTask.warnings);
      allWarnings.add(warning);

      String warningsStr = null;
      try {
         List<ResultWarning> resultWarnings = toResultWarning(allWarnings);
         warningsStr = mapper.writeValueAsString(resultWarnings);
      } catch (Exception e) {
         log.warn("Failed to serialize warnings {} of task {}", allWarnings, taskId, e);
      }
      // If serialization failed nothing is written, and the task read before the change is
      // returned.
      if (warningsStr != null) {
         taskRepository.addWarnings(taskId, user, warningsStr);
         return find(user, taskId);
      } else {
         return oldTask;
      }
   }

   @Transactional(readOnly = true)
   public QueryResult<Task<?>> tasks(String currentUser, boolean isAdmin, TaskQuery query) {
      // Order matters: queryToSpecifications may replace this base filter for admins, then sort
      // and paging are applied on top.
      Specification<T> specs = baseSpecification(currentUser, isAdmin);
      specs = queryToSpecifications(specs, query, isAdmin);
      Sort sort = sortSpec(query);
      Pageable page = pagingUtil.limitAndOffset(query.limit, query.offset, sort);
      // Each matching entity is converted with toTask after paging.
      return pagingUtil.process(taskRepository.findAll(specs, page), query.limit, query.offset,
              r -> toTask(r.getId(), r));
   }

   @Transactional(readOnly = true)
   public List<Task<?>> findAllTasksWithReplicationIds(String currentUser, boolean isAdmin, TaskQuery query, List<String> replicationIds, boolean isPrivate) {
      // The replication ids are sent in IN-clause chunks of 100 and the chunk results are
      // collected into one list, e.g. 250 ids give queries of 100, 100 and 50. The start-after,
      // end-before and resource-type values are read with get(), so the query must carry all
      // three. This path does not add skipPrivateTasks; the caller passes isPrivate.
      return toTask(
              pagingUtil.pagedInClause(replicationIds,
                      100, // chunk size of the IN clause
                      repIds -> taskRepository.findAllByReplicationIds(
                              currentUser, isAdmin,
                              new Date(query.startTimeAfter.get()),
                              new Date(query.endTimeBefore.get()),
                              query.resourceType.get(),
                              repIds,
                              isPrivate
                      ),
                      Collectors.toList())
      );
   }

   public List<Task<?>> toTask(List<T> taskEntities) {
      return taskEntities.stream().map(t -> toTask(t.getId(), t)).collect(Collectors.toList());
   }

   public <R> Task<R> toTask(UUID id, T entity) {
      return toTask(id, entity, false);
   }

   public <R> Task<R> toAlreadyStartedTask(UUID id, T entity) {
      return toTask(id, entity, true);
   }

   /**
    * Combines the stored row with this process's in-memory state. A missing entity throws
    * TaskNotFoundException carrying the requested id.
    */
   public <R> Task<R> toTask(UUID id, T entity, boolean alreadyStarted) {
      if (entity == null) {
         throw new TaskNotFoundException(id.toString());
      }
      // No entry means the task is not tracked here, as after complete or fail cleared it, so 100
      // is reported.
      Integer progress = taskProgressInfos.getOrDefault(entity.getId(), 100);
      Long lastUpdated = taskLastUpdatedInfos.get(entity.getId());
      // The stored state string must match a Task.State constant, or valueOf throws.
      Task.State state = Task.State.valueOf(entity.getState());
      Boolean isFinished = state == Task.State.SUCCEEDED || state == Task.State.FAILED;

      R result = deserializeResult(entity);
      Exception error = deserializeError(entity);
      List<TaskWarning> warnings = deserializeWarnings(entity);

      // -1 marks a task that has no completion time yet.
      long completionDate = entity.getCompletionTime() == null ? -1 : entity.getCompletionTime().getTime();

      // Without a tracked timestamp, a finished task reports -1 and an unfinished one reports the
      // current time, e.g. a RUNNING row read after a restart looks freshly updated.
      if (lastUpdated == null) {
         lastUpdated = isFinished ? -1 : System.currentTimeMillis();
      }

      return toTask(entity, alreadyStarted, progress, lastUpdated, state, completionDate, result, error, warnings);
   }

   /**
    * Hook for subclasses that build a richer Task; the entity must have workflow info and a start
    * time, since both are dereferenced.
    */
   protected <R> Task<R> toTask(T entity, boolean alreadyStarted, Integer progress, Long lastUpdated, Task.State state, long completionDate, R result, Exception error, List<TaskWarning> warnings) {
      return new Task(entity.getId(), entity.getUsername(), entity.getWorkflowInfoEntity().toWorkflowInfo(),
              progress, state, lastUpdated, entity.getStartTime().getTime(), completionDate, alreadyStarted, result, error, warnings);
   }

   protected Sort sortSpec(TaskQuery query) {
      // Sorting info from the query is mapped through buildOrders; with none, DEFAULT_SORT
      // applies.
      return query.sort.map(sortingInfos -> Sort.by(buildOrders(sortingInfos))).orElse(DEFAULT_SORT);
   }

   /**
    * Null means either no warnings column or one that could not be read; the failure is logged
    * without the exception.
    */
   protected List<TaskWarning> deserializeWarnings(TaskEntityBase entity) {
      try {
         if (entity.getWarnings() == null) {
            return null;
         }
         List<ResultWarning> resultWarnings = mapper.readValue(entity.getWarnings(), LIST_OF_WARNINGS);
         return toTaskWarning(resultWarnings);
      } catch (Exception e) {
         log.error("Failed to deserialize result warnings {} for task {}", entity.getWarnings(), entity.getId());
         return null;
      }
   }

   /**
    * Also returns a GenericServerException when the error column is null, so even tasks that did
    * not fail carry a non-null error object.
    */
   protected Exception deserializeError(TaskEntityBase entity) {
      try {
         if (entity.getError() != null) {
            ApiError apiError = mapper.readValue(entity.getError(), ApiError.class);
            return serverExceptionProvider.get(apiError);
         }
      } catch (Exception e) {
         log.error("Failed to deserialize error {} for task {}", entity.getError(), entity.getId());
      }
      return new GenericServerException();
   }

   /**
    * A result type containing a dot is loaded as a class name with Class.forName; any other value
    * is resolved through TaskResultHelper. A missing type or result, or any read failure, gives
    * null.
    */
   protected <R> R deserializeResult(TaskEntityBase entity) {
      try {
         if (entity.getResultType() == null || entity.getResult() == null) {
            return null;
         } else if (entity.getResultType().contains(".")) {
            Class<R> resultClass = (Class<R>) Class.forName(entity.getResultType());
            return mapper.readValue(entity.getResult(), resultClass);
         } else {
            return mapper.readValue(entity.getResult(), taskResultHelper.<R>getType(entity.getResultType()));
         }
      } catch (Exception e) {
         log.error("Failed to deserialize result {} for task {} of type {} ", entity.getResult(), entity.getId(), entity.getResultType());
         return null;
      }
   }

   /**
    * Called after complete, fail and an unfinished create, so the maps hold only tasks still
    * running in this process.
    */
   protected void clearInMemoryState(UUID taskId) {
      taskProgressInfos.remove(taskId);
      taskLastUpdatedInfos.remove(taskId);
   }

   /**
    * Non-admins are limited to their own tasks; admins start from SPEC_TRUE.
    */
   protected Specification<T> baseSpecification(String owner, boolean isAdmin) {
      return Specification.where(
              isAdmin ? SPEC_TRUE : byUsername(owner)
      );
   }

   protected <T> Specification<T> byIds(List<UUID> ids) {
      return (root, query, builder) -> {
         return root.get("id").in(ids);
      };
   }

   protected <T> Specification<T> byUsername(String username) {
      return (root, query, builder) -> {
         // Both sides are lowercased, so the owner match ignores case.
         return builder.equal(builder.lower(root.get("username")), username.toLowerCase());
      };
   }

   protected <T> Specification<T> byState(String state) {
      return (root, query, builder) -> {
         return builder.equal(root.get("state"), state);
      };
   }

   protected <T> Specification<T> byStartTimeBefore(long timestamp) {
      return (root, query, builder) -> {
         return builder.lessThanOrEqualTo(root.get("startTime"), new Date(timestamp));
      };
   }

   protected <T> Specification<T> byStartTimeAfter(long timestamp) {
      return (root, query, builder) -> {
         return builder.greaterThanOrEqualTo(root.get("startTime"), new Date(timestamp));
      };
   }

   protected <T> Specification<T> byEndTimeBefore(long timestamp) {
      return (root, query, builder) -> {
         return builder.lessThanOrEqualTo(root.get("completionTime"), new Date(timestamp));
      };
   }

   protected <T> Specification<T> byEndTimeAfter(long timestamp) {
      return (root, query, builder) -> {
         return builder.greaterThanOrEqualTo(root.get("completionTime"), new Date(timestamp));
      };
   }

   protected <T> Specification<T> byType(String type) {
      return (root, query, builder) -> {
         return builder.equal(root.get("workflowInfoEntity").get("type"), type);
      };
   }

   protected <T> Specification<T> skipPrivateTasks() {
      return (root, query, builder) -> {
         // Keeps only rows whose workflow type does not start with "__private" and whose isPrivate
         // flag is false; e.g. a type of "__privateSync" is filtered out.
         Predicate isPrivateTask =
                 builder.and(
                         builder.notLike(root.get("workflowInfoEntity").get("type"), "__private%"),
                         builder.isFalse((root.get("workflowInfoEntity").get("isPrivate")))
                 );
         return isPrivateTask;
      };
   }

   protected Specification<T> byResourceId(String id) {
      return (root, query, builder) -> {
         return builder.equal(root.get("workflowInfoEntity").get("resourceId"), id);
      };
   }

   protected Specification<T> byResourceName(String name) {
      return (root, query, builder) -> {
         // Case-insensitive substring match, with the search text wrapped in % on both sides.
         return builder.like(builder.lower(builder.lower(root.get("workflowInfoEntity").get("resourceName"))), "%" + name.toLowerCase() + "%");
      };
   }

   protected Specification<T> byResourceType(List<String> types) {
      return (root, query, builder) -> {
         return root.get("workflowInfoEntity").get("resourceType").in(types);
      };
   }

   protected Specification<T> queryToSpecifications(Specification<T> baseSpecs, TaskQuery query, boolean isAdmin) {
      // Admins may filter by any user
      if (isAdmin && ObjectUtil.isNotBlank(query.user)) {
         baseSpecs = byUsername(query.user.get());
      }

      // Each filter present in the query is ANDed on; absent or blank ones leave the specification
      // unchanged.
      if (query.ids.isPresent()) {
         baseSpecs = baseSpecs.and(byIds(query.ids.get()));
      }

      if (query.state.isPresent()) {
         baseSpecs = baseSpecs.and(byState(query.state.get().toString()));
      }

      if (query.startTimeBefore.isPresent()) {
         baseSpecs = baseSpecs.and(byStartTimeBefore(query.startTimeBefore.get()));
      }

      if (query.startTimeAfter.isPresent()) {
         baseSpecs = baseSpecs.and(byStartTimeAfter(query.startTimeAfter.get()));
      }

      if (query.endTimeBefore.isPresent()) {
         baseSpecs = baseSpecs.and(byEndTimeBefore(query.endTimeBefore.get()));
      }

      if (query.endTimeAfter.isPresent()) {
         baseSpecs = baseSpecs.and(byEndTimeAfter(query.endTimeAfter.get()));
      }

      if (ObjectUtil.isNotBlank(query.type)) {
         baseSpecs = baseSpecs.and(byType(query.type.get()));
      }

      if (ObjectUtil.isNotBlank(query.resourceId)) {
         baseSpecs = baseSpecs.and(byResourceId(query.resourceId.get()));
      }

      if (ObjectUtil.isNotBlank(query.resourceName)) {
         baseSpecs = baseSpecs.and(byResourceName(query.resourceName.get()));
      }

      if (query.resourceType.isPresent()) {
         baseSpecs = baseSpecs.and(byResourceType(query.resourceType.get()));
      }

      // Skip Private Tasks
      baseSpecs = baseSpecs.and(skipPrivateTasks());

      return baseSpecs;
   }

   /**
    * Turns API sort fields into entity paths, keeping the order of the list.
    */
   protected List<Sort.Order> buildOrders(List<SortingInfo> sortingInfos) {
      List<Sort.Order> result = new ArrayList<>();

      for (SortingInfo info : sortingInfos) {
         // Only an explicit DESC sorts descending; any other value, null included, becomes
         // ascending.
         Sort.Direction direction = (info.direction == SortingInfo.Direction.DESC)
                 ? Sort.Direction.DESC
                 : Sort.Direction.ASC;

         // Change the name of supported sorting fields to the ones in the entity
         final String field;
         // e.g. endTime DESC becomes completionTime DESC; resourceId and resourceName map into the
         // embedded workflow info, and unknown names pass through unchanged.
         if ("endTime".equals(info.field)) {
            field = "completionTime";
         } else if ("user".equals(info.field)) {
            field = "username";
         } else if ("resourceId".equals(info.field)) {
            field = "workflowInfoEntity.resourceId";
         } else if ("resourceName".equals(info.field)) {
            field = "workflowInfoEntity.resourceName";
         } else {
            field = info.field;
         }

         result.add(new Sort.Order(direction, field));
      }

      return result;
   }

   protected List<Task<?>> getRunningTasks() {
      // Reads running rows from the repository and converts each with the current in-memory
      // progress.
      List<T> runningTasks = this.taskRepository.getRunningTasks();
      return toTask(runningTasks);
   }

}
