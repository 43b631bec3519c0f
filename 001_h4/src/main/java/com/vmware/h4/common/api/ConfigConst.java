/*
 * Holds the REST paths of the configuration endpoints as string constants, each built by appending
 * a segment to the /config root or to another constant. The two templated tunnel paths also get a
 * format variant produced by RequestHelper.pathToFmt.
 */
package com.vmware.h4.common.api;

import com.vmware.rest.client.util.RequestHelper;

public class ConfigConst {
    /**
     * Root of every path below; each one is concatenated from it at class initialization, so
     * changing it moves them all.
     */
    public static final String INITIAL_CONFIG = "/config";
    public static final String SET_ROOT_PASSWORD = INITIAL_CONFIG + "/root-password";
    public static final String IS_CONFIGURED = INITIAL_CONFIG + "/is-configured";
    public static final String LOOKUP_SERVICE = INITIAL_CONFIG + "/lookup-service";
    /**
     * Nested under LOOKUP_SERVICE, which gives /config/lookup-service/sso-vcs.
     */
    public static final String DISCOVER_SSO_VCS = LOOKUP_SERVICE + "/sso-vcs";
    public static final String REMOTE_CERTIFICATE = INITIAL_CONFIG + "/remote-certificate";
    public static final String CHECK_LOOKUP_SERVICE = INITIAL_CONFIG + "/check-lookup-service";
    public static final String CHECK_SSO = INITIAL_CONFIG + "/check-sso";
    public static final String TUNNEL_CONFIG = INITIAL_CONFIG + "/tunnel";
    public static final String TELEMETRY_SETUP = INITIAL_CONFIG + "/telemetry";
    public static final String ADMIN_ALLOW_FROM = INITIAL_CONFIG + "/admin-allow-from";
    /**
     * Contains the {tunnelId} placeholder, as in /config/tunnels/{tunnelId}/nics; the _FMT
     * constant that follows is derived from this path, so the two must change together.
     */
    public static final String TUNNELS_NICS_BY_ID = INITIAL_CONFIG + "/tunnels/{tunnelId}/nics";
    public static final String TUNNELS_NICS_BY_ID_FMT = RequestHelper.pathToFmt(TUNNELS_NICS_BY_ID);
    public static final String TUNNELS_TRAFFIC_SHAPING_BY_ID = INITIAL_CONFIG + "/tunnels/{tunnelId}/traffic-shaping";
    public static final String TUNNELS_TRAFFIC_SHAPING_BY_ID_FMT = RequestHelper.pathToFmt(TUNNELS_TRAFFIC_SHAPING_BY_ID);
    public static final String TRAFFIC_SHAPING = INITIAL_CONFIG + "/traffic-shaping";
    public static final String VSPHERE_UI = INITIAL_CONFIG + "/vsphere-ui";
    public static final String TUNNELS = INITIAL_CONFIG + "/tunnels";
}
