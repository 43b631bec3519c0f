/*
 * Paging query for cold migrations that adds an optional name filter on top of limit and offset.
 * Each with method builds a new ColdMigrationQuery that copies the untouched fields.
 * CloudUriBuilder turns this query into paging pairs followed by a name pair.
 */
package com.vmware.h4.cloud.api.spaf;

import com.vmware.h4.api.spaf.PagingQuery;

import java.util.Optional;

public class ColdMigrationQuery extends PagingQuery {
  public final Optional<String> name;

  /**
   * Starts with name, limit and offset all empty.
   */
  public ColdMigrationQuery() {
    this(Optional.empty(), Optional.empty(), Optional.empty());
  }

  public ColdMigrationQuery(Optional<String> name,
                          Optional<Integer> limit,
                          Optional<Integer> offset) {
    super(limit, offset);
    this.name = name;
  }

  public ColdMigrationQuery withLimit(String name) {
    return new ColdMigrationQuery(Optional.of(name), this.limit,
        this.offset);
  }
  
  @Override
  public ColdMigrationQuery withLimit(int limit) {
    return new ColdMigrationQuery(this.name, Optional.of(limit),
        this.offset);
  }
  
  @Override
  public ColdMigrationQuery withOffset(int offset) {
    return new ColdMigrationQuery(this.name, this.limit,
        Optional.of(offset));
  }
}
