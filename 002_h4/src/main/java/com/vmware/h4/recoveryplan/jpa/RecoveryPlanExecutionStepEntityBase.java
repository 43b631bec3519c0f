/*
 * Maps the record of one step's run within a plan execution as a mapped superclass with an
 * optimistic-lock version and a caller-assigned UUID key. Each row stores an execution sequence
 * number, a required step id, a step name, a delay and prompt text, the prompt time, start and end
 * times, a skipped flag, and a result string. A null execStart or execEnd carries meaning:
 * RecoveryPlanExecutionStepRepository closes only rows that have started and have no end, and
 * lists rows with no end. Its queries also navigate a planExec association that subclasses must
 * supply.
 */
package com.vmware.h4.recoveryplan.jpa;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

/**
 * Recovery Plan execution step jpa entity wrapper.
 */
@MappedSuperclass
public abstract class RecoveryPlanExecutionStepEntityBase {

    /**
     * Bumped on each entity update; JPQL bulk updates in the step repository do not go through it.
     */
    @Version
    protected Long version;

    @Id
    @Column(columnDefinition = "uuid")
    protected UUID id;

    /**
     * A primitive that defaults to 0 when no constructor value is given.
     */
    protected int execSeq;

    /**
     * The column rejects null, so every row must reference a step.
     */
    @Column(nullable = false)
    protected UUID stepId;
    protected String stepName;

    /**
     * A primitive long; the unit is not fixed here, so it is stored exactly as passed.
     */
    protected long stepDelay;

    /**
     * TEXT lets prompts exceed a default varchar length.
     */
    @Column(columnDefinition = "TEXT")
    protected String prompt;

    protected Date promptTime;
    /**
     * Null until the step starts; the bulk close-out in the step repository only touches rows
     * where this is set.
     */
    protected Date execStart;
    /**
     * Null while the step is unfinished; both the close-out update and the unfinished-id lookup
     * filter on this being null.
     */
    protected Date execEnd;

    /**
     * A JPQL update assigns ese.isSkipped by name, so renaming this field breaks that query.
     */
    protected boolean isSkipped;

    protected String result;

    public RecoveryPlanExecutionStepEntityBase() {
    }

    /**
     * The parameter order (id, stepId, execSeq, ...) differs from the field order, so call sites
     * must pass stepId second and execSeq third.
     */
    public RecoveryPlanExecutionStepEntityBase(
            UUID id,
            UUID stepId,
            int execSeq,
            String stepName,
            long stepDelay,
            String prompt,
            Date promptTime,
            Date execStart,
            Date execEnd,
            boolean isSkipped,
            String result) {
        this.id = id;
        this.stepId = stepId;
        this.execSeq = execSeq;
        this.stepName = stepName;
        this.stepDelay = stepDelay;
        this.prompt = prompt;
        this.promptTime = promptTime;
        this.execStart = execStart;
        this.execEnd = execEnd;
        this.isSkipped = isSkipped;
        this.result = result;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public UUID getStepId() {
        return stepId;
    }

    public void setStepId(UUID stepId) {
        this.stepId = stepId;
    }

    public int getExecSeq() {
        return execSeq;
    }

    public void setExecSeq(int execSeq) {
        this.execSeq = execSeq;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public long getStepDelay() {
        return stepDelay;
    }

    public void setStepDelay(long stepDelay) {
        this.stepDelay = stepDelay;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public Date getPromptTime() {
        return promptTime;
    }

    public void setPromptTime(Date promptTime) {
        this.promptTime = promptTime;
    }

    public Date getExecStart() {
        return execStart;
    }

    public void setExecStart(Date execStart) {
        this.execStart = execStart;
    }

    public Date getExecEnd() {
        return execEnd;
    }

    public void setExecEnd(Date execEnd) {
        this.execEnd = execEnd;
    }

    public boolean isSkipped() {
        return isSkipped;
    }

    /**
     * Named setSkipped so the property pairs with isSkipped under JavaBeans naming.
     */
    public void setSkipped(boolean skipped) {
        isSkipped = skipped;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "RecoveryPlanExecutionStepEntityBase{" +
                "version=" + version +
                ", id=" + id +
                ", stepId=" + stepId +
                ", execSeq=" + execSeq +
                ", stepName='" + stepName + '\'' +
                ", stepDelay=" + stepDelay +
                ", prompt='" + prompt + '\'' +
                ", promptTime=" + promptTime +
                ", execStart=" + execStart +
                ", execEnd=" + execEnd +
                ", isSkipped=" + isSkipped +
                ", result='" + result + '\'' +
                '}';
    }
}
