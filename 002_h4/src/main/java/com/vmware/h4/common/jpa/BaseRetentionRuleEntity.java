/*
 * Mapped superclass for retention rule entities, giving each subclass a database-generated int id
 * plus a number of instances and a distance. Subclasses inherit these three columns and add their
 * own.
 */
package com.vmware.h4.common.jpa;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.SequenceGenerator;

@MappedSuperclass
@Access(AccessType.FIELD)
/**
 * Base retention rule class to be extended by concrete retention rule entities.
 *
 * Represents an entity class to be persisted in a database.
 */
public abstract class BaseRetentionRuleEntity {
    public BaseRetentionRuleEntity() {
    }

    /**
     * The id stays 0 until the entity is persisted and the sequence assigns one.
     */
    public BaseRetentionRuleEntity(int numberOfInstances, int distance) {
        this.numberOfInstances = numberOfInstances;
        this.distance = distance;
    }

    /**
     * With allocationSize 1, each insert fetches the next value from retention_rule_id_seq; that
     * size must match the sequence's increment in the database, or ids can collide or skip.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "retention_rule_seq_gen")
    @SequenceGenerator(name = "retention_rule_seq_gen", sequenceName = "retention_rule_id_seq", allocationSize = 1)
    @Access(AccessType.PROPERTY)
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNumberOfInstances() {
        return this.numberOfInstances;
    }

    public int getDistance() {
        return this.distance;
    }

    public void setNumberOfInstances(int numberOfInstances) {
        this.numberOfInstances = numberOfInstances;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    private int id;
    private int numberOfInstances;
    private int distance;
}
