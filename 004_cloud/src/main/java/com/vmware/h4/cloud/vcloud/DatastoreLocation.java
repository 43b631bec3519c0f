/*
 * Immutable holder for a datastore name together with its cluster's name and dsClusterMoref value.
 */
package com.vmware.h4.cloud.vcloud;

public class DatastoreLocation {
	public final String dsName;
	public final String dsClusterName;
	public final String dsClusterMoref;

	public DatastoreLocation(String dsName, String dsClusterName,
			String dsClusterMoref) {
		this.dsName = dsName;
		this.dsClusterName = dsClusterName;
		this.dsClusterMoref = dsClusterMoref;
	}
}
