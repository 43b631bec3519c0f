package com.vmware.h4.manager.api.replication;

import io.swagger.annotations.ApiModel;

/**
  * Represents the health of a replication.
  */
@ApiModel(description = "Represents the health of a replication.")
public enum OverallHealth {
    GREEN,
    YELLOW,
    RED,
}
