/*
 * JPA entity stored in the retention_rule table that adds only constructors to
 * BaseRetentionRuleEntity, from which it takes its fields.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.common.jpa.BaseRetentionRuleEntity;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "retention_rule")
@Access(AccessType.FIELD)
public class RetentionRuleEntity extends BaseRetentionRuleEntity {
    /**
     * JPA needs this no-argument constructor to build instances when loading rows.
     */
    public RetentionRuleEntity() {
        super();
    }

    public RetentionRuleEntity(int numberOfInstances, int distance) {
        super(numberOfInstances, distance);
    }
}
