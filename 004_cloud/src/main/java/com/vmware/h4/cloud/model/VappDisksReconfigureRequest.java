package com.vmware.h4.cloud.model;

import io.swagger.annotations.ApiModel;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * API Map entity - [VALUES] is a List of excluded disk numbers.
 */
@ApiModel(description = "${replications.reconfigureDisks.excludedDisks}")
public class VappDisksReconfigureRequest extends LinkedHashMap<String, List<Integer>> {
}
