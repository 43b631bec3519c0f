/*
 * An immutable pair of a datastore and a path string, exposed as public final fields.
 */
package com.vmware.h4.replicator.replication.util;

import com.vmware.h4.common.model.DatastoreInfo;

public class PathInfo {
   public final DatastoreInfo datastore;
   public final String path;

   public PathInfo(DatastoreInfo datastore, String path) {
      this.datastore = datastore;
      this.path = path;
   }
}
