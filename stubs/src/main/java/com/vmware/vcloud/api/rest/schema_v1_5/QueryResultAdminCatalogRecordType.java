// Stand-in for the cloud director API schema type QueryResultAdminCatalogRecordType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class QueryResultAdminCatalogRecordType extends QueryResultCatalogRecordType {
}
