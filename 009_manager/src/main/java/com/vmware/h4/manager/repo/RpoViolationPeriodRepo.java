/*
 * Reads and writes RPO violation periods, each an entity with a replication id, an instance id and
 * a start and end time. store turns destination replication states that report a current violation
 * into periods. If a period is already stored for the state's latest instance, only its end time
 * moves forward; otherwise a new period is created. The read methods convert entities to
 * RpoViolationPeriodInfo or TimePeriod values, and cleanupOldHistory deletes periods older than a
 * cutoff.
 */
package com.vmware.h4.manager.repo;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.manager.api.report.RpoViolationPeriodInfo;
import com.vmware.h4.manager.api.report.RpoViolationsQuery;
import com.vmware.h4.manager.api.report.TimePeriod;
import com.vmware.h4.manager.model.RpoViolationPeriodEntity;
import com.vmware.h4.manager.model.RpoViolationPeriodRepository;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class RpoViolationPeriodRepo {

    @Autowired
    protected RpoViolationPeriodRepository repository;

    @Autowired
    private PagingUtil pagingUtil;

    /**
     * Newest periods first; this is the ordering of the paged results of queryRpoViolations.
     */
    protected final Sort DEFAULT_SORT = Sort.by(Sort.Direction.DESC, "startTime");

    /**
     * builder.and() with no arguments is an empty conjunction, so this specification matches every
     * row; the intersection cast makes the lambda Serializable.
     */
    public static final Specification<RpoViolationPeriodEntity> SPEC_TRUE = (Specification<RpoViolationPeriodEntity> & Serializable) (root, query, builder) -> builder.and();

    @Transactional(readOnly = true)
    public List<RpoViolationPeriodInfo> getRpoViolationPeriods(Set<String> replicationIds, long start, long end) {
        // start and end are epoch milliseconds. The id set goes to pagingUtil.pagedInClause with
        // 100 as the batch size, so each repository call receives a subset of the ids, and the
        // collector merges the converted results into one list.
        return pagingUtil.pagedInClause(
                replicationIds,
                100,
                ids -> repository.findAllByReplicationIdAndStartTimeAndEndTime(new Date(start), new Date(end), ids),
                Collectors.mapping(this::toRpoViolationPeriodInfo, Collectors.toList()));
    }

    @Transactional(readOnly = true)
    public List<RpoViolationPeriodInfo> getRpoViolationPeriods(long start, long end) {
        return repository.findAllByStartTimeAndEndTime(new Date(start), new Date(end))
                .stream()
                .map(this::toRpoViolationPeriodInfo)
                .collect(Collectors.toList());
    }

    @Transactional
    public void store(List<DestinationReplicationState> statesWithRpoViolations) {

        // Stored periods are found by the latest instance key of each state but keyed by
        // replication id in this map, which matches the s.id lookup below. Collectors.toMap throws
        // IllegalStateException if two returned entities share a replication id.
        Map<String, RpoViolationPeriodEntity> existing = pagingUtil.pagedInClause(
                statesWithRpoViolations.stream()
                        .map(s -> s.latestInstance.key)
                        .collect(Collectors.toSet()),
                100,
                ids -> repository.findAllByInstanceIds(ids),
                Collectors.toMap(rvp -> rvp.getReplicationId(), rvp -> rvp)
        );

        List<RpoViolationPeriodEntity> modified = statesWithRpoViolations.stream()
                .map(s -> {
                    // The default entity is built for every state and discarded when a stored one
                    // exists. A stored entity keeps its original start time, so repeated calls
                    // only extend the same period.
                    RpoViolationPeriodEntity entity = existing.getOrDefault(s.id, toRpoViolationPeriodEntity(s));
                    // This is incremented at every update, until RPO is satisfied again.
                    entity.setEndTime(rpoViolationPeriodEndTime(s));
                    return entity;
                })
                .collect(Collectors.toList());

        // saveAll persists new and updated entities together inside this transaction.
        repository.saveAll(modified);
    }

    @Transactional
    public int cleanupOldHistory(long olderThanTimestamp) {
        return repository.deleteOlderThan(new Date(olderThanTimestamp));
    }

    @Transactional(readOnly = true)
    public QueryResult<TimePeriod> queryRpoViolations(String replicationId, RpoViolationsQuery query) {
        return pagingUtil.process(
                repository.findAll(byReplicationId(replicationId), pagingUtil.limitAndOffset(query.limit, query.offset, DEFAULT_SORT)),
                query.limit, query.offset, this::toTimePeriod
        );
    }

    protected RpoViolationPeriodEntity toRpoViolationPeriodEntity(DestinationReplicationState s) {
        return new RpoViolationPeriodEntity(s.id, s.latestInstance.key, rpoViolationPeriodStartTime(s), rpoViolationPeriodEndTime(s));
    }

    /**
     * currentRpoViolation is multiplied by 60,000 ms, so it is taken as minutes. Example:
     * creationTime 1,000,000 ms and currentRpoViolation 5 give 1,000,000 - 300,000 = 700,000 ms.
     */
    protected Date rpoViolationPeriodStartTime(DestinationReplicationState s) {
        // s.creationTime contains time when the RPO violation was for the latest time.
        return new Date(s.creationTime - s.currentRpoViolation * (60 * 1000L));
    }

    protected Date rpoViolationPeriodEndTime(DestinationReplicationState s) {
        return new Date(s.creationTime);
    }

    protected RpoViolationPeriodInfo toRpoViolationPeriodInfo(RpoViolationPeriodEntity e) {
        return new RpoViolationPeriodInfo(e.getReplicationId(), e.getStartTime().getTime(), e.getEndTime().getTime());
    }

    protected TimePeriod toTimePeriod(RpoViolationPeriodEntity e) {
        return new TimePeriod(e.getStartTime().getTime(), e.getEndTime().getTime());
    }

    /**
     * Matches rows whose replicationId attribute equals the given value; queryRpoViolations pages
     * these with DEFAULT_SORT.
     */
    protected static Specification<RpoViolationPeriodEntity> byReplicationId(String replicationId) {
        return (Specification<RpoViolationPeriodEntity> & Serializable) (root, query, builder)
                -> builder.equal(root.get("replicationId"), replicationId);

    }
}
