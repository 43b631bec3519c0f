// Stand-in for the cloud director client's QueryType: each query API type with its wire name and record class.
package com.vmware.vcloud.client.query;

import com.vmware.vcloud.api.rest.schema_v1_5.*;

import java.util.ArrayList;
import java.util.List;

public final class QueryType<T extends QueryResultRecordType> {
   private static final List<QueryType<?>> ALL = new ArrayList<>();

   public static final QueryType<QueryResultAdminCatalogRecordType> ADMIN_CATALOG = new QueryType<>("ADMIN_CATALOG", "adminCatalog", QueryResultAdminCatalogRecordType.class);
   public static final QueryType<QueryResultAdminCatalogItemRecordType> ADMIN_CATALOG_ITEM = new QueryType<>("ADMIN_CATALOG_ITEM", "adminCatalogItem", QueryResultAdminCatalogItemRecordType.class);
   public static final QueryType<QueryResultCellRecordType> ADMIN_CELL = new QueryType<>("ADMIN_CELL", "cell", QueryResultCellRecordType.class);
   public static final QueryType<QueryResultAdminDiskRecordType> ADMIN_DISK = new QueryType<>("ADMIN_DISK", "adminDisk", QueryResultAdminDiskRecordType.class);
   public static final QueryType<QueryResultAdminVdcRecordType> ADMIN_ORGVDC = new QueryType<>("ADMIN_ORGVDC", "adminOrgVdc", QueryResultAdminVdcRecordType.class);
   public static final QueryType<QueryResultAdminOrgVdcStorageProfileRecordType> ADMIN_ORGVDC_STORAGEPROFILE = new QueryType<>("ADMIN_ORGVDC_STORAGEPROFILE", "adminOrgVdcStorageProfile", QueryResultAdminOrgVdcStorageProfileRecordType.class);
   public static final QueryType<QueryResultProviderVdcStorageProfileRecordType> ADMIN_PVDC_STORAGEPROFILE = new QueryType<>("ADMIN_PVDC_STORAGEPROFILE", "providerVdcStorageProfile", QueryResultProviderVdcStorageProfileRecordType.class);
   public static final QueryType<QueryResultAdminServiceRecordType> ADMIN_SERVICE = new QueryType<>("ADMIN_SERVICE", "adminService", QueryResultAdminServiceRecordType.class);
   public static final QueryType<QueryResultAdminTaskRecordType> ADMIN_TASK = new QueryType<>("ADMIN_TASK", "adminTask", QueryResultAdminTaskRecordType.class);
   public static final QueryType<QueryResultAdminUserRecordType> ADMIN_USER = new QueryType<>("ADMIN_USER", "adminUser", QueryResultAdminUserRecordType.class);
   public static final QueryType<QueryResultAdminVAppRecordType> ADMIN_VAPP = new QueryType<>("ADMIN_VAPP", "adminVApp", QueryResultAdminVAppRecordType.class);
   public static final QueryType<QueryResultVirtualCenterRecordType> ADMIN_VC = new QueryType<>("ADMIN_VC", "virtualCenter", QueryResultVirtualCenterRecordType.class);
   public static final QueryType<QueryResultAdminVMRecordType> ADMIN_VM = new QueryType<>("ADMIN_VM", "adminVM", QueryResultAdminVMRecordType.class);
   public static final QueryType<QueryResultCatalogRecordType> CATALOG = new QueryType<>("CATALOG", "catalog", QueryResultCatalogRecordType.class);
   public static final QueryType<QueryResultCatalogItemRecordType> CATALOG_ITEM = new QueryType<>("CATALOG_ITEM", "catalogItem", QueryResultCatalogItemRecordType.class);
   public static final QueryType<QueryResultDatastoreRecordType> DATASTORE = new QueryType<>("DATASTORE", "datastore", QueryResultDatastoreRecordType.class);
   public static final QueryType<QueryResultDatastoreProviderVdcRelationRecordType> DATASTORE_PVDC_RELATION = new QueryType<>("DATASTORE_PVDC_RELATION", "datastoreProviderVdcRelation", QueryResultDatastoreProviderVdcRelationRecordType.class);
   public static final QueryType<QueryResultNsxTManagerRecordType> NSXT_MANAGER = new QueryType<>("NSXT_MANAGER", "nsxTManager", QueryResultNsxTManagerRecordType.class);
   public static final QueryType<QueryResultOrgRecordType> ORGANIZATION = new QueryType<>("ORGANIZATION", "organization", QueryResultOrgRecordType.class);
   public static final QueryType<QueryResultOrgVdcRecordType> ORGVDC = new QueryType<>("ORGVDC", "orgVdc", QueryResultOrgVdcRecordType.class);
   public static final QueryType<QueryResultOrgVdcStorageProfileRecordType> ORGVDC_STORAGEPROFILE = new QueryType<>("ORGVDC_STORAGEPROFILE", "orgVdcStorageProfile", QueryResultOrgVdcStorageProfileRecordType.class);
   public static final QueryType<QueryResultVMWProviderVdcRecordType> PROVIDER_VDC = new QueryType<>("PROVIDER_VDC", "providerVdc", QueryResultVMWProviderVdcRecordType.class);
   public static final QueryType<QueryResultResourcePoolRecordType> RESOURCE_POOL = new QueryType<>("RESOURCE_POOL", "resourcePool", QueryResultResourcePoolRecordType.class);
   public static final QueryType<QueryResultSiteOrgAssociationRecordType> SITE_ORG_ASSOCIATION = new QueryType<>("SITE_ORG_ASSOCIATION", "siteOrgAssociation", QueryResultSiteOrgAssociationRecordType.class);
   public static final QueryType<QueryResultVAppRecordType> VAPP = new QueryType<>("VAPP", "vApp", QueryResultVAppRecordType.class);
   public static final QueryType<QueryResultVirtualCenterRecordType> VCENTERS = new QueryType<>("VCENTERS", "vCenters", QueryResultVirtualCenterRecordType.class);
   public static final QueryType<QueryResultOrgVdcResourcePoolRelationRecordType> VDC_RESOURCEPOOL = new QueryType<>("VDC_RESOURCEPOOL", "orgVdcResourcePoolRelation", QueryResultOrgVdcResourcePoolRelationRecordType.class);
   public static final QueryType<QueryResultVMRecordType> VM = new QueryType<>("VM", "vm", QueryResultVMRecordType.class);

   public final String name;
   public final String val;
   public final Class<T> recordClass;

   private QueryType(String name, String val, Class<T> recordClass) {
      this.name = name;
      this.val = val;
      this.recordClass = recordClass;
      ALL.add(this);
   }

   public static QueryType<?> fromVal(String val) {
      return ALL.stream().filter(t -> t.val.equals(val)).findFirst().orElseThrow(() -> new IllegalArgumentException(val));
   }

   public String name() {
      return name;
   }

   @Override
   public String toString() {
      return name;
   }
}
