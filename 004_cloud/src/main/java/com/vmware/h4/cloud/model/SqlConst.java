/*
 * Shared names of unique constraints, used in entity table mappings.
 */
package com.vmware.h4.cloud.model;

public class SqlConst {
    public static final String UK_POLICY_DISPLAY_NAME = "uk_replication_policy_display_name";
    public static final String UK_PROFILE_DISPLAY_NAME = "uk_profile_display_name";
}
