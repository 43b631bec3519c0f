/*
 * Holds three string prefixes, each ending in an underscore, for naming vApp job locks.
 */
package com.vmware.h4.cloud.jobengine.lock;

public class JobLockConst {

    public static final String VAPP_LOCK_PREFIX = "vapp_";
    public static final String DELETE_EMPTY_VAPP_LOCK_PREFIX = "delete_empty_vapp_";
    public static final String UNDEPLOY_VAPP_LOCK_PREFIX = "undeploy_vapp_";
}
