/*
 * Maps a step within a recovery plan as a mapped superclass with an optimistic-lock version and a
 * caller-assigned UUID key. A step has a required sequence number that orders it within its plan,
 * a required name, a delay, prompt text, a recovered flag, and a state stored by enum name.
 * RecoveryStepRepository sorts and ranges over sequence, reads the maximum sequence, and resets
 * 'RUNNING' states in bulk through a recoveryPlan association that subclasses supply.
 */
package com.vmware.h4.recoveryplan.jpa;

import com.vmware.h4.common.model.recoveryplan.RecoveryPlanState;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

/**
 * Recovery Plan step base entity.
 */
@MappedSuperclass
public abstract class RecoveryStepEntityBase {
    /**
     * Name of a unique key; no annotation in this class uses it, so any code that declares or
     * matches that constraint must use this exact string.
     */
    public static final String UK_PLAN_STEP_NAME = "uk_recoverystep_recovery_plan_id_name";

    @Version
    protected Long version;

    @Id
    @Column(columnDefinition = "uuid")
    protected UUID id;

    /**
     * The column rejects null, and the repository orders steps by this value and reads ranges of
     * it, so gaps and duplicates affect those queries.
     */
    @Column(nullable = false)
    protected int sequence;

    @Column(nullable = false)
    protected String name;
    protected long delay;

    @Column(columnDefinition = "TEXT")
    protected String prompt;

    protected boolean isRecovered;

    /**
     * Stored as the constant name; repository updates compare it with the literal 'RUNNING'.
     */
    @Enumerated(EnumType.STRING)
    protected RecoveryPlanState state;

    public RecoveryStepEntityBase() {
    }

    /**
     * The constructor takes state before isRecovered, which is the reverse of the field order.
     */
    public RecoveryStepEntityBase(
            UUID id,
            int sequence,
            String name,
            long delay,
            String prompt,
            RecoveryPlanState state,
            boolean isRecovered) {
        this.id = id;
        this.sequence = sequence;
        this.name = name;
        this.delay = delay;
        this.prompt = prompt;
        this.state = state;
        this.isRecovered = isRecovered;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public RecoveryPlanState getState() {
        return state;
    }

    public void setState(RecoveryPlanState state) {
        this.state = state;
    }

    public boolean isRecovered() {
        return isRecovered;
    }

    public void setRecovered(boolean recovered) {
        isRecovered = recovered;
    }

    /**
     * Goes through setSequence so any subclass override still applies, and returns this so
     * renumbering can be chained, for example inside a stream map.
     */
    public RecoveryStepEntityBase updateSequence(int sequence) {
        setSequence(sequence);
        return this;
    }

    @Override
    public String toString() {
        return "RecoveryStepEntityBase{" +
                "version=" + version +
                ", id=" + id +
                ", sequence=" + sequence +
                ", name='" + name + '\'' +
                ", delay=" + delay +
                ", prompt='" + prompt + '\'' +
                ", isRecovered=" + isRecovered +
                ", state=" + state +
                '}';
    }
}
