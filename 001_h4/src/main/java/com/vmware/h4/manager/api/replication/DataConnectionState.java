/*
 * Lists the states a data connection can report, among them syncing, initial syncing, paused,
 * pruning, finished, unknown and error.
 */
package com.vmware.h4.manager.api.replication;

import io.swagger.annotations.ApiModel;

/**
  * Represents state of the data connection.
  */
@ApiModel(description = "Represents state of the data connection.")
public enum DataConnectionState {
    SYNCING,
    INITIAL_SYNCING,
    OK,
    PAUSED,
    POWERED_OFF,
    PRUNING,
    FINISHED,
    UNKNOWN,
    ERROR,
}
