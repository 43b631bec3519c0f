// Stand-in for the security add-on's login body that asks for a replication-monitoring session.
package com.vmware.spring.security.creds;

public class ReplicationMonitoringRequest extends LoginRequest {
}
