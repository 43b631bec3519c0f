/*
 * Immutable recovery-plan query that adds an optional data-engine criterion to the inherited
 * display name, description, owner, sort, limit and offset. Every criterion is an Optional, and
 * empty means the value was not supplied. The with methods return new instances instead of
 * changing this one. Equality first defers to the parent's equals and then compares the criteria,
 * including the data engine.
 */
package com.vmware.h4.cloud.api.model.recoveryplan;

import com.vmware.h4.api.spaf.SortingInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanQuery;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class CloudRecoveryPlanQuery extends RecoveryPlanQuery {
   /**
    * This is the only value this class adds; every other criterion is stored by the parent
    * constructor.
    */
   public final Optional<String> dataEngine;

   /**
    * Chains to the full constructor with all seven values empty.
    */
   public CloudRecoveryPlanQuery() {
      this(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
   }

   public CloudRecoveryPlanQuery(Optional<String> displayName,
                                 Optional<String> description,
                                 Optional<String> owner,
                                 Optional<String> dataEngine,
                                 Optional<List<SortingInfo>> sort,
                                 Optional<Integer> limit,
                                 Optional<Integer> offset) {
      // The parent stores the six shared criteria, and this class reads them back as inherited
      // fields in the methods below.
      super(displayName, description, owner, sort, limit, offset);
      this.dataEngine = dataEngine;
   }

   @Override
   public CloudRecoveryPlanQuery withLimit(int limit) {
      // The override keeps the subclass type so that the data engine survives the copy. For
      // example, a query with dataEngine Optional.of("e") and an empty limit, after withLimit(10),
      // keeps Optional.of("e") and gets limit Optional.of(10), while the original query is left
      // unchanged.
      return new CloudRecoveryPlanQuery(this.displayName, this.description, this.owner, this.dataEngine, this.sort, Optional.of(limit), this.offset);
   }

   @Override
   public CloudRecoveryPlanQuery withOffset(int offset) {
      // Same copy pattern as withLimit: only the offset is replaced with Optional.of(offset), and
      // every other criterion is carried over.
      return new CloudRecoveryPlanQuery(this.displayName, this.description, this.owner, this.dataEngine, this.sort, this.limit, Optional.of(offset));
   }

   @SuppressWarnings("SimplifiableIfStatement")
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      // The parent's equals runs before the cast and the field comparison below. If it returns
      // false, the local comparison is skipped.
      if (!super.equals(o)) return false;
      final CloudRecoveryPlanQuery that = (CloudRecoveryPlanQuery) o;
      return Objects.equals(this.displayName, that.displayName) &&
             Objects.equals(this.description, that.description) &&
             Objects.equals(this.owner, that.owner) &&
             Objects.equals(this.dataEngine, that.dataEngine) &&
             Objects.equals(this.sort, that.sort);
   }

   @Override
   public int hashCode() {
      // The parent's hash is folded in together with the criteria that equals compares here, so
      // equal queries produce equal hash codes.
      return Objects.hash(super.hashCode(), this.displayName, this.description, this.owner, this.dataEngine, this.sort);
   }

   @Override
   public String toString() {
      // Each Optional is printed through its own toString, so its printed form shows whether a
      // value was supplied or left empty.
      return "RecoveryPlanQuery{" +
             "displayName=" + this.displayName +
             ", description=" + this.description +
             ", owner=" + this.owner +
             ", dataEngine=" + this.dataEngine +
             ", limit=" + this.limit +
             ", offset=" + this.offset +
             ", sort=" + this.sort +
             '}';
   }
}
