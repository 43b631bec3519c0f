// Stand-in for the cloud director's query API: builds records from the in-memory cloud, filters, sorts and pages them.
package com.vmware.vcloud.client.query;

import com.vmware.vcloud.api.rest.schema_v1_5.*;
import com.vmware.vcloud.client.StandInCloud;
import com.vmware.vcloud.client.StandInVcenter;
import com.vmware.vcloud.client.exception.VcloudException;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.apache.http.NameValuePair;

public class QueryClient {
   private final StandInCloud cloud;
   private final String baseUri;
   private final StandInCloud.User user;
   private final int pageSize;

   public QueryClient(StandInCloud cloud, String baseUri, StandInCloud.User user, int pageSize) {
      this.cloud = cloud;
      this.baseUri = baseUri;
      this.user = user;
      this.pageSize = pageSize <= 0 ? 100 : pageSize;
   }

   public <T extends QueryResultRecordType> List<T> query(QueryType<? extends T> type, QueryFormat format, String filter) {
      List<T> out = new ArrayList<>();
      this.<T>query(type, format, filter, r -> out.add(r));
      return out;
   }

   public <T extends QueryResultRecordType> void query(QueryType<? extends T> type, QueryFormat format, String filter, Predicate<? super T> each) {
      // The format argument is ignored in this stub, so every call yields full record objects,
      // whatever the format. The cloud director query API instead answers format=references with
      // references, and format=idrecords with records whose ids are URNs.
      for (QueryResultRecordType r : select(type, filter, null)) {
         if (!each.test(type.recordClass.cast(r))) {
            return;
         }
      }
   }

   public <T extends QueryResultRecordType> void queryAll(QueryType<? extends T> type, QueryFormat format, String filter, Consumer<? super T> each) {
      this.<T>query(type, format, filter, r -> {
         each.accept(r);
         return true;
      });
   }

   public <T extends QueryResultRecordType> Optional<T> findFirst(QueryType<? extends T> type, QueryFormat format, String filter) {
      List<T> all = this.<T>query(type, format, filter);
      return all.isEmpty() ? Optional.empty() : Optional.of(all.get(0));
   }

   public void references(QueryType<?> type, String filter, Predicate<ReferenceType> each) {
      for (QueryResultRecordType r : select(type, filter, null)) {
         ReferenceType ref = new ReferenceType();
         ref.setId(r.getId());
         ref.setHref(r.getHref());
         ref.setName(r.getName());
         if (!each.test(ref)) {
            return;
         }
      }
   }

   public QueryResultRecordsType _query(String type, String format, String filter, Integer offset, Integer limit) {
      return _query(type, format, filter, offset, limit, null);
   }

   public QueryResultRecordsType _query(String type, String format, String filter, Integer offset, Integer limit,
         List<NameValuePair> sort) {
      List<QueryResultRecordType> all = select(QueryType.fromVal(type), filter, sort);
      int from = Math.min(offset == null ? 0 : offset, all.size());
      int size = limit == null ? pageSize : limit;
      QueryResultRecordsType result = new QueryResultRecordsType();
      for (QueryResultRecordType r : all.subList(from, Math.min(all.size(), from + size))) {
         result.getRecord().add(new JAXBElement<>(new QName("record"), QueryResultRecordType.class, r));
      }
      result.setTotal((long) all.size());
      result.setPageSize(size);
      result.setPage(size == 0 ? 1 : from / size + 1);
      return result;
   }

   private List<QueryResultRecordType> select(QueryType<?> type, String filter, List<NameValuePair> sort) {
      if (type.name.startsWith("ADMIN_") && !"System".equalsIgnoreCase(user.org)) {
         throw new VcloudException(403, "Access to the admin query " + type.val + " is forbidden");
      }
      List<QueryResultRecordType> out = new ArrayList<>();
      synchronized (cloud) {
         records(type, out);
      }
      if (filter != null && !filter.isEmpty()) {
         out.removeIf(r -> !matches(r, filter));
      }
      if (sort != null) {
         for (NameValuePair p : sort) {
            Comparator<QueryResultRecordType> c = Comparator.comparing(r -> String.valueOf(property(r, p.getValue())),
                  String.CASE_INSENSITIVE_ORDER);
            out.sort("sortDesc".equals(p.getName()) ? c.reversed() : c);
         }
      }
      return out;
   }

   private boolean visible(String org) {
      return "System".equalsIgnoreCase(user.org) || user.org.equalsIgnoreCase(org);
   }

   private String urn(String kind, String id) {
      return id == null ? null : "urn:vcloud:" + kind + ":" + id;
   }

   private String href(String path, String id) {
      return baseUri + "/" + path + id;
   }

   private static XMLGregorianCalendar date(long millis) {
      try {
         GregorianCalendar c = new GregorianCalendar();
         c.setTimeInMillis(millis);
         return DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   private String orgUrn(String orgName) {
      return cloud.org(orgName).map(o -> urn("org", o.id)).orElse(null);
   }

   private <R extends QueryResultRecordType> R rec(R r, String kind, String path, String id, String name) {
      r.setId(urn(kind, id));
      r.setHref(href(path, id));
      r.setName(name);
      return r;
   }

   private void records(QueryType<?> type, List<QueryResultRecordType> out) {
      switch (type.name) {
         case "ORGANIZATION":
            for (StandInCloud.Org o : cloud.orgs) {
               if (visible(o.name)) {
                  QueryResultOrgRecordType r = rec(new QueryResultOrgRecordType(), "org", "org/", o.id, o.name);
                  r.setDisplayName(o.displayName == null ? o.name : o.displayName);
                  r.setIsEnabled(o.enabled);
                  out.add(r);
               }
            }
            break;
         case "ADMIN_ORGVDC":
         case "ORGVDC":
            for (StandInCloud.Vdc v : cloud.vdcs) {
               if (visible(v.org)) {
                  QueryResultAdminVdcRecordType r = rec(new QueryResultAdminVdcRecordType(), "vdc", "vdc/", v.id, v.name);
                  r.setOrg(orgUrn(v.org));
                  r.setOrgName(v.org);
                  r.setStatus(v.status);
                  r.setIsEnabled(v.enabled);
                  r.setProviderVdc(urn("providervdc", v.providerVdc));
                  r.setNetworkProviderType(v.networkProviderType);
                  r.setCpuLimitMhz(v.cpuLimitMhz);
                  r.setCpuAllocationMhz(v.cpuLimitMhz);
                  r.setCpuUsedMhz(v.cpuUsedMhz);
                  r.setMemoryLimitMB(v.memoryLimitMb);
                  r.setMemoryAllocationMB(v.memoryLimitMb);
                  r.setMemoryUsedMB(v.memoryUsedMb);
                  r.setStorageLimitMB(v.storagePolicies.stream().mapToLong(p -> p.limitMb).sum());
                  r.setStorageUsedMB(v.storagePolicies.stream().mapToLong(p -> p.usedMb).sum());
                  r.setNumberOfVMs((int) cloud.vapps.stream().filter(a -> v.id.equals(a.vdc)).mapToLong(a -> a.vms.size()).sum());
                  r.setIsThinProvisioned(true);
                  out.add(r);
               }
            }
            break;
         case "ADMIN_VAPP":
         case "VAPP":
            for (StandInCloud.VApp a : cloud.vapps) {
               StandInCloud.Vdc v = cloud.vdc(a.vdc).orElse(null);
               if (v != null && visible(v.org)) {
                  QueryResultAdminVAppRecordType r = rec(new QueryResultAdminVAppRecordType(), "vapp", "vApp/vapp-", a.id, a.name);
                  r.setVdc(urn("vdc", v.id));
                  r.setVdcName(v.name);
                  r.setOrg(orgUrn(v.org));
                  r.setOwnerName(a.owner);
                  r.setStatus(com.vmware.vcloud.client.Const.ResourceStatus.fromInt(a.status).name());
                  r.setIsDeployed(a.deployed);
                  r.setIsExpired(false);
                  r.setIsInMaintenanceMode(false);
                  r.setIsAutoNature(false);
                  r.setNumberOfVMs(a.vms.size());
                  r.setCreationDate(date(a.created));
                  out.add(r);
               }
            }
            break;
         case "ADMIN_VM":
         case "VM":
            for (StandInCloud.VApp a : cloud.vapps) {
               StandInCloud.Vdc v = cloud.vdc(a.vdc).orElse(null);
               if (v == null || !visible(v.org)) {
                  continue;
               }
               for (StandInCloud.Vm m : a.vms) {
                  QueryResultAdminVMRecordType r = rec(new QueryResultAdminVMRecordType(), "vm", "vApp/vm-", m.id, m.name);
                  r.setContainer(urn("vapp", a.id));
                  r.setContainerName(a.name);
                  r.setVdc(urn("vdc", v.id));
                  r.setOrg(orgUrn(v.org));
                  r.setStatus(com.vmware.vcloud.client.Const.ResourceStatus.fromInt(m.status).name());
                  r.setIsDeployed(m.deployed);
                  r.setMoref(m.moref);
                  r.setVc(urn("vimserver", m.vc == null ? v.vc : m.vc));
                  r.setHardwareVersion(m.hwVersion);
                  r.setEncrypted(m.encrypted);
                  r.setIsVAppTemplate(false);
                  r.setGuestOs(m.osType);
                  StandInVcenter.Hardware hw = StandInVcenter.hardware(m.moref);
                  r.setMemoryMB((int) (hw != null ? hw.memoryMb : m.memoryMb));
                  r.setNumberOfCpus(hw != null ? hw.numCpus : m.numCpus);
                  r.setReplicationState(m.replicationState);
                  r.setGcStatus(m.guestCustomization ? "GC_COMPLETE" : "UNDEFINED");
                  cloud.storagePolicy(m.storagePolicy).ifPresent(p -> r.setStorageProfileName(p.name));
                  out.add(r);
               }
            }
            break;
         case "ADMIN_VC":
         case "VCENTERS":
            for (StandInCloud.VimServer c : cloud.vcenters) {
               QueryResultVirtualCenterRecordType r = rec(new QueryResultVirtualCenterRecordType(), "vimserver", "admin/extension/vimServer/", c.id, c.name);
               r.setUuid(c.uuid);
               r.setVcVersion(c.version);
               r.setUrl(c.url);
               r.setVsmIP(c.nsxvUrl);
               r.setIsEnabled(true);
               r.setIsSupported(true);
               r.setStatus("READY");
               out.add(r);
            }
            break;
         case "ADMIN_ORGVDC_STORAGEPROFILE":
            for (StandInCloud.Vdc v : cloud.vdcs) {
               for (StandInCloud.StoragePolicy p : v.storagePolicies) {
                  QueryResultAdminOrgVdcStorageProfileRecordType r = rec(new QueryResultAdminOrgVdcStorageProfileRecordType(), "vdcstorageProfile", "vdcStorageProfile/", p.id, p.name);
                  r.setVdc(urn("vdc", v.id));
                  r.setStorageLimitMB(p.limitMb);
                  r.setStorageUsedMB(p.usedMb);
                  r.setIsEnabled(p.enabled);
                  r.setIsDefaultStorageProfile(p.isDefault);
                  r.setStorageProfileMoref(p.moref);
                  r.setVc(urn("vimserver", v.vc));
                  out.add(r);
               }
            }
            break;
         case "ORGVDC_STORAGEPROFILE":
            for (StandInCloud.Vdc v : cloud.vdcs) {
               if (!visible(v.org)) {
                  continue;
               }
               for (StandInCloud.StoragePolicy p : v.storagePolicies) {
                  QueryResultOrgVdcStorageProfileRecordType r = rec(new QueryResultOrgVdcStorageProfileRecordType(), "vdcstorageProfile", "vdcStorageProfile/", p.id, p.name);
                  r.setVdc(urn("vdc", v.id));
                  r.setStorageLimitMB(p.limitMb);
                  r.setStorageUsedMB(p.usedMb);
                  r.setIsEnabled(p.enabled);
                  r.setIsDefaultStorageProfile(p.isDefault);
                  out.add(r);
               }
            }
            break;
         case "ADMIN_DISK":
            for (StandInCloud.Disk d : cloud.disks.values()) {
               QueryResultAdminDiskRecordType r = rec(new QueryResultAdminDiskRecordType(), "disk", "disk/", d.disk.getId().substring(d.disk.getId().lastIndexOf(':') + 1), d.disk.getName());
               r.setDescription(d.disk.getDescription());
               r.setSizeMb(d.disk.getSizeMb());
               r.setVdc(urn("vdc", d.vdc));
               r.setDatastore(urn("datastore", d.datastore));
               String href = d.disk.getStorageProfile() == null ? null : d.disk.getStorageProfile().getHref();
               r.setStorageProfile(href == null ? null : urn("vdcstorageProfile", href.substring(href.lastIndexOf('/') + 1)));
               out.add(r);
            }
            break;
         case "DATASTORE":
            for (StandInCloud.Datastore d : cloud.datastores) {
               QueryResultDatastoreRecordType r = rec(new QueryResultDatastoreRecordType(), "datastore", "admin/extension/datastore/", d.id, d.name);
               r.setMoref(d.moref);
               r.setVc(urn("vimserver", d.vc));
               r.setIsEnabled(d.enabled);
               r.setStorageMB(d.totalMb);
               r.setStorageUsedMB(d.usedMb);
               r.setProvisionedStorageMB(d.usedMb);
               out.add(r);
            }
            break;
         case "DATASTORE_PVDC_RELATION":
            for (StandInCloud.Datastore d : cloud.datastores) {
               cloud.vdcs.stream().filter(v -> v.storagePolicies.stream().anyMatch(p -> d.storagePolicies.contains(p.id)))
                     .map(v -> v.providerVdc).distinct().forEach(pvdc -> {
                        QueryResultDatastoreProviderVdcRelationRecordType r = rec(new QueryResultDatastoreProviderVdcRelationRecordType(), "datastore", "admin/extension/datastore/", d.id, d.name);
                        r.setDatastore(urn("datastore", d.id));
                        r.setProviderVdc(urn("providervdc", pvdc));
                        out.add(r);
                     });
            }
            break;
         case "RESOURCE_POOL":
            cloud.vdcs.stream().filter(v -> v.providerVdcResourcePool != null).map(v -> java.util.Arrays.asList(v.providerVdc, v.vc, v.providerVdcResourcePool))
                  .distinct().forEach(pool -> {
                     QueryResultResourcePoolRecordType r = rec(new QueryResultResourcePoolRecordType(), "resourcePool", "admin/extension/resourcePool/", pool.get(2), pool.get(2));
                     r.setMoref(pool.get(2));
                     r.setResourcePoolMoref(pool.get(2));
                     r.setVc(urn("vimserver", pool.get(1)));
                     r.setProviderVdc(urn("providervdc", pool.get(0)));
                     r.setIsEnabled(true);
                     out.add(r);
                  });
            break;
         case "VDC_RESOURCEPOOL":
            for (StandInCloud.Vdc v : cloud.vdcs) {
               if (v.resourcePool != null) {
                  QueryResultOrgVdcResourcePoolRelationRecordType r = rec(new QueryResultOrgVdcResourcePoolRelationRecordType(), "resourcePool", "admin/extension/resourcePool/", v.resourcePool, v.resourcePool);
                  r.setVdc(urn("vdc", v.id));
                  r.setVc(urn("vimserver", v.vc));
                  r.setResourcePoolMoref(v.resourcePool);
                  out.add(r);
               }
            }
            break;
         case "ADMIN_PVDC_STORAGEPROFILE":
            for (StandInCloud.Vdc v : cloud.vdcs) {
               for (StandInCloud.StoragePolicy p : v.storagePolicies) {
                  QueryResultProviderVdcStorageProfileRecordType r = rec(new QueryResultProviderVdcStorageProfileRecordType(), "providervdcstorageprofile", "admin/pvdcStorageProfile/", p.id, p.name);
                  r.setProviderVdc(urn("providervdc", v.providerVdc));
                  r.setStorageProfileMoref(p.moref);
                  r.setStorageTotalMB(p.limitMb);
                  r.setStorageUsedMB(p.usedMb);
                  r.setIsEnabled(p.enabled);
                  r.setVc(urn("vimserver", v.vc));
                  out.add(r);
               }
            }
            break;
         case "PROVIDER_VDC":
            cloud.vdcs.stream().map(v -> v.providerVdc).distinct().forEach(pvdc -> {
               QueryResultVMWProviderVdcRecordType r = rec(new QueryResultVMWProviderVdcRecordType(), "providervdc", "admin/providervdc/", pvdc, pvdc);
               r.setStatus("READY");
               out.add(r);
            });
            break;
         case "ADMIN_USER":
            for (StandInCloud.User u : cloud.users) {
               if (visible(u.org)) {
                  QueryResultAdminUserRecordType r = rec(new QueryResultAdminUserRecordType(), "user", "admin/user/", u.id, u.name);
                  r.setOrg(orgUrn(u.org));
                  r.setIsEnabled(u.enabled);
                  out.add(r);
               }
            }
            break;
         case "ADMIN_CATALOG":
         case "CATALOG":
            for (StandInCloud.Catalog c : cloud.catalogs) {
               if (visible(c.org)) {
                  QueryResultAdminCatalogRecordType r = rec(new QueryResultAdminCatalogRecordType(), "catalog", "catalog/", c.id, c.name);
                  r.setOrgName(c.org);
                  out.add(r);
               }
            }
            break;
         case "ADMIN_SERVICE":
            for (java.util.Map<String, String> s : cloud.services) {
               QueryResultAdminServiceRecordType r = rec(new QueryResultAdminServiceRecordType(), "service", "admin/extension/service/", s.get("id"), s.get("name"));
               r.setNamespace(s.get("namespace"));
               out.add(r);
            }
            break;
         case "SITE_ORG_ASSOCIATION":
            for (StandInCloud.OrgAssociation a : cloud.orgAssociations) {
               if (visible(a.org)) {
                  QueryResultSiteOrgAssociationRecordType r = new QueryResultSiteOrgAssociationRecordType();
                  r.setLocalOrgId(cloud.org(a.org).map(o -> o.id).orElse(null));
                  r.setAssociateSiteId(urn("site", a.siteId));
                  r.setAssociateOrgName(a.orgName);
                  out.add(r);
               }
            }
            break;
         case "ADMIN_CELL":
            QueryResultCellRecordType cell = rec(new QueryResultCellRecordType(), "cell", "admin/cell/", cloud.siteId, cloud.siteName);
            cell.setIsActive(1);
            cell.setPrimaryIp("127.0.0.1");
            cell.setVersion(cloud.apiVersions.isEmpty() ? null : cloud.apiVersions.get(cloud.apiVersions.size() - 1));
            out.add(cell);
            break;
         default:
            break;
      }
   }

   static Object property(Object record, String field) {
      String cap = Character.toUpperCase(field.charAt(0)) + field.substring(1);
      for (String name : new String[] {"get" + cap, "is" + cap}) {
         try {
            Method m = record.getClass().getMethod(name);
            return m.invoke(record);
         } catch (NoSuchMethodException e) {
            continue;
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      }
      return Unknown.FIELD;
   }

   private enum Unknown { FIELD }

   static boolean matches(Object record, String filter) {
      return new Parser(filter, record).or();
   }

   private static final class Parser {
      private final String s;
      private final Object record;
      private int pos;

      Parser(String s, Object record) {
         this.s = s;
         this.record = record;
      }

      boolean or() {
         boolean v = and();
         while (pos < s.length() && s.charAt(pos) == ',') {
            pos++;
            v = and() | v;
         }
         return v;
      }

      boolean and() {
         boolean v = term();
         while (pos < s.length() && s.charAt(pos) == ';') {
            pos++;
            v = term() & v;
         }
         return v;
      }

      boolean term() {
         if (pos < s.length() && s.charAt(pos) == '(') {
            pos++;
            boolean v = or();
            pos++;
            return v;
         }
         int start = pos;
         while (pos < s.length() && ",;)".indexOf(s.charAt(pos)) < 0) {
            pos++;
         }
         return condition(s.substring(start, pos));
      }

      boolean condition(String c) {
         int ne = c.indexOf("!="), eq = c.indexOf("==");
         boolean negate = ne >= 0 && (eq < 0 || ne < eq);
         int at = negate ? ne : eq;
         if (at < 0) {
            return true;
         }
         Object actual = property(record, c.substring(0, at));
         // A condition on a property the record class has no getter for counts as a match in this
         // stub. The cloud director query API instead rejects a filter that names an unknown
         // property with an error.
         if (actual == Unknown.FIELD) {
            return true;
         }
         String expected = URLDecoder.decode(c.substring(at + 2), StandardCharsets.UTF_8);
         return negate != same(actual, expected);
      }

      static boolean same(Object actual, String expected) {
         String a = actual == null ? "" : String.valueOf(actual);
         if (actual == null && "false".equalsIgnoreCase(expected)) {
            return true;
         }
         if (expected.contains("*")) {
            String regex = ("\\Q" + expected + "\\E").replace("*", "\\E.*\\Q");
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(a).matches();
         }
         if (a.equalsIgnoreCase(expected)) {
            return true;
         }
         String tail = a.substring(Math.max(a.lastIndexOf(':'), a.lastIndexOf('/')) + 1);
         String expectedTail = expected.substring(Math.max(expected.lastIndexOf(':'), expected.lastIndexOf('/')) + 1);
         return expectedTail.length() >= 32 && (tail.endsWith(expectedTail) || tail.equalsIgnoreCase(expectedTail));
      }
   }
}
