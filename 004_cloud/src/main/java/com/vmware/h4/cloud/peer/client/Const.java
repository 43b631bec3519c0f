/*
 * Holds the relative REST paths of the private endpoints called through the peer client. Each path
 * with a brace placeholder has a companion _FMT constant computed from it by
 * RequestHelper.pathToFmt when the class is initialized, so editing a template also changes its
 * format string.
 */
package com.vmware.h4.cloud.peer.client;

import com.vmware.rest.client.util.RequestHelper;

public class Const {

	public static final String PRIVATE_OUTGOING_VM_REPLICATIONS = "/private/outgoing-replications/vms";
	public static final String PRIVATE_TUNNEL_ROUTES = "/private/tunnel-routes";
	public static final String PRIVATE_PEER_ENDPOINTS = "/private/peer/endpoints";
	public static final String PRIVATE_SOURCE_VM_DETAILS = "/private/vm-details/{vcdVmId}";
	/**
	 * The _FMT value is a method call rather than a compile-time constant, so it is filled in
	 * during class initialization, after the literal template it reads.
	 */
	public static final String PRIVATE_SOURCE_VM_DETAILS_FMT = RequestHelper.pathToFmt(PRIVATE_SOURCE_VM_DETAILS);

	/**
	 * This path and the other paths without placeholders have no _FMT companion.
	 */
	public static final String PRIVATE_LIST_SOURCE_VAPP_SETTINGS = "/private/list-vapp-settings";
	public static final String PRIVATE_UNDEPLOY_VAPP = "/private/vapp/{vappId}/undeploy";
	public static final String PRIVATE_UNDEPLOY_VAPP_FMT = RequestHelper.pathToFmt(PRIVATE_UNDEPLOY_VAPP);

	public static final String PRIVATE_TAG_VAPP = "/private/vapp/{vappId}/tag";
	public static final String PRIVATE_TAG_VAPP_FMT = RequestHelper.pathToFmt(PRIVATE_TAG_VAPP);

	public static final String PRIVATE_UNDEPLOY_VM = "/private/vm/undeploy";

	public static final String PRIVATE_TAG_VM = "/private/vm/{vmId}/tag";
	public static final String PRIVATE_TAG_VM_FMT = RequestHelper.pathToFmt(PRIVATE_TAG_VM);

	public static final String PRIVATE_CREDS_VERIFY = "/private/credentials/verify";
	/**
	 * The bulk variant is the single-verify path with "/bulk" appended.
	 */
	public static final String PRIVATE_BULK_CREDS_VERIFY = "/private/credentials/verify/bulk";

	/**
	 * Although its name has no PRIVATE_ prefix, this path also lives under /private.
	 */
	public static final String PEER_STATE_EXCHANGE = "/private/state-exchange";

	public static final String PRIVATE_MANAGER_REPLICATORS = "/private/manager/replicators";
	/**
	 * Built by concatenating constants, so it stays a compile-time constant with one
	 * {replicatorId} placeholder.
	 */
	public static final String PRIVATE_MANAGER_REPLICATORS_BY_ID =
		PRIVATE_MANAGER_REPLICATORS + "/{replicatorId}";
	public static final String PRIVATE_MANAGER_REPLICATORS_BY_ID_FMT =
						RequestHelper.pathToFmt(PRIVATE_MANAGER_REPLICATORS_BY_ID);
	public static final String PRIVATE_MANAGER_ENDPOINT = "/private/manager/endpoint";
	public static final String PRIVATE_ADDITIONAL_MANAGER_FOR_REPLICATOR =
		"/private/manager" + "/{replicatorId}"
			+ "/additional";
	public static final String PRIVATE_ADDITIONAL_MANAGER_FOR_REPLICATOR_FMT =
							RequestHelper.pathToFmt(PRIVATE_ADDITIONAL_MANAGER_FOR_REPLICATOR);
	/**
	 * Carries two placeholders, {replicatorId} before {managerId}, while the additional-manager
	 * path above carries only {replicatorId}.
	 */
	public static final String PRIVATE_REMOVE_MANAGER_FOR_REPLICATOR = "/private/manager"
		+ "/{replicatorId}"
		+ "/remove/{managerId}";
	public static final String PRIVATE_REMOVE_MANAGER_FOR_REPLICATOR_FMT =
						RequestHelper.pathToFmt(PRIVATE_REMOVE_MANAGER_FOR_REPLICATOR);

	public static final String PRIVATE_C2C_CHALLENGES = "/private/c2c-challenges";
}
