/*
 * Paging query for cold migration templates with an optional name filter on top of limit and
 * offset. Each with method returns a new instance that copies the other fields. CloudUriBuilder
 * emits the paging pairs first, then a name pair when a name is present.
 */
package com.vmware.h4.cloud.api.spaf;

import com.vmware.h4.api.spaf.PagingQuery;

import java.util.Optional;

public class ColdMigrationTemplateQuery extends PagingQuery {
  public final Optional<String> name;

  public ColdMigrationTemplateQuery() {
    this(Optional.empty(), Optional.empty(), Optional.empty());
  }

  public ColdMigrationTemplateQuery(Optional<String> name,
                          Optional<Integer> limit,
                          Optional<Integer> offset) {
    super(limit, offset);
    this.name = name;
  }

  /**
   * Optional.of throws NullPointerException on a null name.
   */
  public ColdMigrationTemplateQuery withName(String name) {
    return new ColdMigrationTemplateQuery(Optional.of(name), this.limit,
        this.offset);
  }
  
  @Override
  public ColdMigrationTemplateQuery withLimit(int limit) {
    return new ColdMigrationTemplateQuery(this.name, Optional.of(limit),
        this.offset);
  }
  
  @Override
  public ColdMigrationTemplateQuery withOffset(int offset) {
    return new ColdMigrationTemplateQuery(this.name, this.limit,
        Optional.of(offset));
  }
}
