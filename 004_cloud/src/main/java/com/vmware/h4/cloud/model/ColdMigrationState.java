/*
 * Lists the states a cold migration passes through and parses them leniently from text.
 */
package com.vmware.h4.cloud.model;

import java.util.Arrays;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public enum ColdMigrationState {
   NOT_STARTED,
   MIGRATION_IN_PROGRESS,
   UNKNOWN,
   IMPORT_IN_PROGRESS,
   NOT_IMPORTED,
   COMPLETE;

   /**
    * Returns null for a null or blank value, or for text matching no constant. Matching ignores
    * case, so "complete" gives COMPLETE.
    */
   public static ColdMigrationState fromValue(final String value) {
      Optional<ColdMigrationState> state = Optional.empty();
      if (StringUtils.isNotBlank(value)) {
         state = Arrays.stream(ColdMigrationState.values())
            .filter(v -> v.name().equalsIgnoreCase(value.toUpperCase())).findFirst();
      }

      return state.orElse(null);
   }
}
