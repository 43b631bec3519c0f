/*
 * Spring Data JPA repository for RPO violation periods keyed by UUID, with Specification support
 * for ad hoc filtering. Both window queries return the periods that overlap a time window, newest
 * start first, and deleteOlderThan prunes periods that ended before a cutoff.
 */
package com.vmware.h4.manager.model;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/**
 * RPO violation period repository interface
 *
 */
public interface RpoViolationPeriodRepository extends JpaRepository<RpoViolationPeriodEntity, UUID>,
      JpaSpecificationExecutor<RpoViolationPeriodEntity> {

   /**
    * Overlap test: a period matches when it starts before the window ends (?2) and ends after the
    * window starts (?1). For a window from 10:00 to 11:00, a period from 09:30 to 10:15 matches,
    * but one ending exactly at 10:00 does not. A null endTime never satisfies the comparison.
    */
   @Query("select rvp from RpoViolationPeriodEntity rvp "
                 + "where rvp.startTime < ?2 and rvp.endTime > ?1 and rvp.replicationId in ?3 "
                 + "order by rvp.startTime desc")
   List<RpoViolationPeriodEntity> findAllByReplicationIdAndStartTimeAndEndTime(Date startTime,
                                                                               Date endTime,
                                                                               List<String> virtualReplicationIds);

   @Query("select rvp from RpoViolationPeriodEntity rvp where rvp.startTime < ?2 and rvp.endTime > ?1 "
                 + "order by rvp.startTime desc")
   List<RpoViolationPeriodEntity> findAllByStartTimeAndEndTime(Date startTime, Date endTime);

   /**
    * Removes only periods that end strictly before the date; rows with a null endTime are kept.
    */
   @Modifying
   @Query("delete from RpoViolationPeriodEntity d where d.endTime < ?1")
   int deleteOlderThan(Date date);

   @Query("select rvp from RpoViolationPeriodEntity rvp where rvp.instanceId in ?1")
   List<RpoViolationPeriodEntity> findAllByInstanceIds(List<String> instanceIds);
}
