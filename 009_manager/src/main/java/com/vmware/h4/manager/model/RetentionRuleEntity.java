/*
 * JPA entity mapped to the retention_rule table with field access; its state and behaviour come
 * entirely from BaseRetentionRuleEntity.
 */
package com.vmware.h4.manager.model;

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
    * JPA needs this no-argument constructor to create instances when it loads rows.
    */
   public RetentionRuleEntity() {
      super();
   }

   public RetentionRuleEntity(int numberOfInstances, int distance) {
      super(numberOfInstances, distance);
   }
}
