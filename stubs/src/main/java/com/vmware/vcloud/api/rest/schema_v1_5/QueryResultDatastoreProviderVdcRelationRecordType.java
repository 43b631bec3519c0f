// Stand-in for the cloud director API schema type QueryResultDatastoreProviderVdcRelationRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultDatastoreProviderVdcRelationRecordType extends QueryResultRecordType {
   private String datastore;
   private String providerVdc;
   public String getDatastore() { return datastore; }
   public void setDatastore(String v) { this.datastore = v; }
   public String getProviderVdc() { return providerVdc; }
   public void setProviderVdc(String v) { this.providerVdc = v; }
}
