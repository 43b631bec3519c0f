package com.vmware.h4.manager.api.recovery;

import io.swagger.annotations.ApiModel;

/**
 * By default Jackson binds these constants by name, so renaming one changes the accepted JSON
 * value. Requests that give no value get EXPOSE_PITS.
 */
@ApiModel(description = "Options for handling snapshots during failover.")
public enum SnapshotOptions {

    /**
     * Nothing should happen with the existing preceding PITs.
     */
    @SuppressWarnings("unused")
    DO_NOTHING,

    /**
     * Existing preceding PITs should be exposed as snapshots.
     */
    EXPOSE_PITS,

    /**
     * PITs should be consolidated.
     * <p>
     * Not supported as an explicitly provided option.
     */
    @SuppressWarnings("unused")
    CONSOLIDATE

}
