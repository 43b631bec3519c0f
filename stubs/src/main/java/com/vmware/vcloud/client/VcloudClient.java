// Stand-in for the cloud director's REST client: answers each call from the in-memory cloud and keeps what it is told to change.
package com.vmware.vcloud.client;

import com.vmware.vcloud.api.rest.schema.ovf.CimString;
import com.vmware.vcloud.api.rest.schema.ovf.CimUnsignedLong;
import com.vmware.vcloud.api.rest.schema.ovf.MsgType;
import com.vmware.vcloud.api.rest.schema.ovf.OperatingSystemSectionType;
import com.vmware.vcloud.api.rest.schema.ovf.RASDType;
import com.vmware.vcloud.api.rest.schema.ovf.StartupSectionItem;
import com.vmware.vcloud.api.rest.schema.ovf.StartupSectionType;
import com.vmware.vcloud.api.rest.schema.ovf.VirtualHardwareSectionType;
import com.vmware.vcloud.api.rest.schema.versioning.SupportedVersionsType;
import com.vmware.vcloud.api.rest.schema.versioning.VersionInfoType;
import com.vmware.vcloud.api.rest.schema_v1_5.*;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.AdminServiceType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.EmailSettingsType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.GeneralSettingsType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.ImportVmAsVAppParamsType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.ImportVmIntoExistingVAppParamsType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.ShieldManagerType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.SmtpSettingsType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.SystemSettingsType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.VMWStorageProfileType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.VMWStorageProfilesType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.VimObjectRefType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.VimServerType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.VmVimInfoType;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.vcloud.client.exception.VcloudException;
import com.vmware.vcloud.client.query.QueryClient;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.math.BigInteger;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

public class VcloudClient extends StandInConnection {
   public final ObjectFactory vcloudObjectFactory = new ObjectFactory();
   public QueryClient query;

   public VcloudClient(VcloudSettings settings) {
      super(settings);
   }

   @Override
   protected void onLogin() {
      query = new QueryClient(cloud, api(), user, settings.queryPageSize);
   }

   private String api() {
      String base = String.valueOf(baseURI);
      return base.endsWith("/api") ? base : base.replaceAll("/+$", "") + "/api";
   }

   private static <T> JAXBElement<T> element(String name, Class<T> type, T value) {
      return new JAXBElement<>(new QName(name), type, value);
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

   private ReferenceType ref(String kind, String path, String id, String name) {
      ReferenceType r = new ReferenceType();
      r.setId(VcdApiUtil.id2urn(kind, id));
      r.setHref(api() + "/" + path + id);
      r.setName(name);
      return r;
   }

   private static MsgType msg(String text) {
      MsgType m = new MsgType();
      m.setValue(text);
      return m;
   }

   private static CimString cim(String value) {
      CimString c = new CimString();
      c.setValue(value);
      return c;
   }

   // ---- tasks: every change is done at once and reported through a finished task ----

   private TaskType task(String operation, ReferenceType owner) {
      TaskType t = new TaskType();
      String id = UUID.randomUUID().toString();
      t.setId(VcdApiUtil.id2taskUrn(id));
      t.setHref(api() + "/task/" + id);
      t.setName(operation);
      t.setOperation(operation);
      // Each task is created already finished, with SUCCESS and 100% progress, unlike the cloud
      // director, where a task is queued and its progress must be polled.
      t.setStatus(Const.TaskStatus.SUCCESS.getLabel());
      t.setProgress(100);
      t.setOwner(owner);
      cloud.tasks.put(id, t);
      return t;
   }

   private TasksInProgressType tasks(TaskType t) {
      TasksInProgressType tasks = new TasksInProgressType();
      tasks.getTask().add(t);
      return tasks;
   }

   public TaskType getTask(String taskId) {
      TaskType t = cloud.tasks.get(id(taskId));
      if (t == null) {
         throw notFound("task", taskId);
      }
      return t;
   }

   // ---- lookups ----

   private StandInCloud.VApp vapp(String id) {
      StandInCloud.VApp a = cloud.vapp(id(id)).orElseThrow(() -> notFound("vApp", id));
      vdc(a.vdc);
      return a;
   }

   private StandInCloud.Vm vm(String id) {
      StandInCloud.Vm m = cloud.vm(id(id)).orElseThrow(() -> notFound("VM", id));
      vdc(cloud.vappOfVm(m.id).get().vdc);
      return m;
   }

   private ReferenceType vmRef(StandInCloud.Vm m) {
      return ref("vm", "vApp/vm-", m.id, m.name);
   }

   private ReferenceType vappRef(StandInCloud.VApp a) {
      return ref("vapp", "vApp/vapp-", a.id, a.name);
   }

   private TaskType change(String id, String operation, Consumer<StandInCloud.Vm> onVm, Consumer<StandInCloud.VApp> onVapp) {
      synchronized (cloud) {
         Optional<StandInCloud.VApp> a = cloud.vapp(id(id));
         if (a.isPresent()) {
            vapp(id);
            onVapp.accept(a.get());
            return task(operation, vappRef(a.get()));
         }
         StandInCloud.Vm m = vm(id);
         onVm.accept(m);
         return task(operation, vmRef(m));
      }
   }

   // ---- session, site and versions ----

   public SessionType getSession() {
      SessionType s = new SessionType();
      s.setUser(user().name);
      s.setOrg(user().org);
      s.setUserId(getUserId());
      s.setOrgId(getOrgId().toString());
      LinkType org = new LinkType();
      org.setName(user().org);
      org.setRel("down");
      org.setHref(api() + "/org/" + getOrgId());
      s.getLink().add(org);
      return s;
   }

   public SessionType loginByAccessToken(String accessToken, String context) {
      loginByToken(accessToken, context);
      onLogin();
      return getSession();
   }

   public ReferencesType getUserGrantedRights(String userId) {
      StandInCloud.User u = cloud.userById(id(userId)).orElseThrow(() -> notFound("user", userId));
      ReferencesType refs = new ReferencesType();
      for (String right : u.rights) {
         refs.getReference().add(element("RightReference", ReferenceType.class, ref("right", "admin/right/", right, right)));
      }
      return refs;
   }

   public SupportedVersionsType getVersions() {
      SupportedVersionsType v = new SupportedVersionsType();
      for (String version : cloud.apiVersions) {
         VersionInfoType i = new VersionInfoType();
         i.setVersion(version);
         v.getVersionInfo().add(i);
      }
      return v;
   }

   public boolean isVersionSupported(String apiVersion) {
      return cloud.apiVersions.contains(apiVersion);
   }

   public EntityType getLocalSite() {
      EntityType site = new EntityType();
      site.setId(VcdApiUtil.id2urn("site", cloud.siteId));
      site.setName(cloud.siteName);
      return site;
   }

   public SiteAssociationType getLocalSiteAssociation() {
      SiteAssociationType s = new SiteAssociationType();
      s.setSiteId(VcdApiUtil.id2urn("site", cloud.siteId));
      s.setSiteName(cloud.siteName);
      return s;
   }

   public String getCeipId() {
      return cloud.ceipId;
   }

   public SystemSettingsType getSystemSettings() {
      requireSystem();
      GeneralSettingsType g = new GeneralSettingsType();
      g.setRestApiBaseUri(api().replaceAll("/api$", ""));
      g.setTenantPortalExternalAddress(api().replaceAll("/api$", ""));
      SystemSettingsType s = new SystemSettingsType();
      s.setGeneralSettings(g);
      return s;
   }

   public EmailSettingsType getSystemEmailSettings() {
      requireSystem();
      StandInCloud.Email email = cloud.email;
      SmtpSettingsType smtp = new SmtpSettingsType();
      smtp.setSmtpServerName(email.smtpServerName);
      smtp.setSmtpSecureMode(SmtpSecureModeType.valueOf(email.smtpSecureMode));
      smtp.setSmtpServerPort(email.smtpServerPort);
      smtp.setUseAuthentication(email.useAuthentication);
      smtp.setUserName(email.userName);
      EmailSettingsType e = new EmailSettingsType();
      e.setSenderEmailAddress(email.senderEmailAddress);
      e.setEmailSubjectPrefix(email.emailSubjectPrefix);
      e.setAlertEmailTo(email.alertEmailTo);
      e.setAlertEmailToAllAdmins(email.alertEmailToAllAdmins);
      e.setSmtpSettings(smtp);
      return e;
   }

   public OrgEmailSettingsType getOrgEmailSettings(String orgId) {
      cloud.org(id(orgId)).orElseThrow(() -> notFound("org", orgId));
      OrgEmailSettingsType e = new OrgEmailSettingsType();
      // These are fixed defaults for every existing org. Unlike the cloud director, the org's own
      // email settings are never read.
      e.setIsDefaultSmtpServer(true);
      e.setIsDefaultOrgEmail(true);
      e.setIsAlertEmailToAllAdmins(true);
      SmtpServerSettingsType smtp = new SmtpServerSettingsType();
      smtp.setIsUseAuthentication(false);
      e.setSmtpServerSettings(smtp);
      return e;
   }

   public OrgLeaseSettingsType getOrgLeaseSettings(String orgId) {
      StandInCloud.Org o = cloud.org(id(orgId)).orElseThrow(() -> notFound("org", orgId));
      OrgLeaseSettingsType l = new OrgLeaseSettingsType();
      l.setStorageLeaseSeconds(o.storageLeaseSeconds);
      // The deployment lease is always 0 here; only the storage lease comes from the org.
      l.setDeploymentLeaseSeconds(0);
      return l;
   }

   public void postEvent(String orgId, EventType event) {
      Map<String, String> e = new HashMap<>();
      e.put("org", orgId);
      e.put("type", event.getType());
      e.put("description", event.getTypeFull());
      e.put("success", String.valueOf(event.isSuccess()));
      synchronized (cloud) {
         cloud.events.add(e);
      }
   }

   // ---- extension services and rights ----

   public AdminServiceType createService(AdminServiceType service) {
      requireSystem();
      Map<String, String> s = new HashMap<>();
      s.put("id", UUID.randomUUID().toString());
      s.put("name", service.getName());
      s.put("namespace", service.getNamespace());
      synchronized (cloud) {
         cloud.services.add(s);
      }
      service.setId(VcdApiUtil.id2urn("service", s.get("id")));
      service.setHref(api() + "/admin/extension/service/" + s.get("id"));
      return service;
   }

   public RightType createServiceRight(String serviceId, RightType right) {
      requireSystem();
      synchronized (cloud) {
         // the cloud director names a service's right "{namespace}:name"
         String namespace = cloud.services.stream().filter(s -> id(serviceId).equals(s.get("id")))
               .map(s -> s.get("namespace")).findFirst().orElse("");
         String name = "{" + namespace + "}:" + right.getName();
         if (cloud.rights.stream().anyMatch(r -> name.equals(r.get("name")))) {
            throw new VcloudException(400, "Right with name " + right.getName() + " already exists");
         }
         Map<String, String> r = new HashMap<>();
         r.put("id", UUID.randomUUID().toString());
         r.put("service", id(serviceId));
         r.put("name", name);
         r.put("type", right.getRightType());
         cloud.rights.add(r);
         right.setId(VcdApiUtil.id2urn("right", r.get("id")));
         right.setHref(api() + "/admin/right/" + r.get("id"));
      }
      return right;
   }

   public ServiceRightsType getServiceRights(String serviceId) {
      ServiceRightsType rights = new ServiceRightsType();
      synchronized (cloud) {
         cloud.rights.stream().filter(r -> id(serviceId).equals(r.get("service")))
               .forEach(r -> rights.getRight().add(ref("right", "admin/right/", r.get("id"), r.get("name"))));
      }
      return rights;
   }

   public UserType getUser(String userId) {
      StandInCloud.User u = cloud.userById(id(userId)).orElseThrow(() -> notFound("user", userId));
      UserType t = new UserType();
      t.setId(VcdApiUtil.id2urn("user", u.id));
      t.setName(u.name);
      t.setIsEnabled(u.enabled);
      t.setEmailAddress(u.email);
      return t;
   }

   public OrgAssociationsType getOrgAssociations(UUID orgId) {
      StandInCloud.Org o = cloud.org(orgId.toString()).orElseThrow(() -> notFound("org", orgId.toString()));
      OrgAssociationsType t = new OrgAssociationsType();
      cloud.orgAssociations.stream().filter(a -> o.name.equalsIgnoreCase(a.org)).forEach(a -> {
         OrgAssociationMemberType m = new OrgAssociationMemberType();
         m.setSiteId(VcdApiUtil.id2urn("site", a.siteId));
         m.setOrgName(a.orgName);
         t.getOrgAssociationMember().add(m);
      });
      return t;
   }

   public Object exchange(HttpMethod method, String path, Object body) {
      String[] parts = path.replaceAll("^/+", "").split("/");
      // Only a GET of a VDC's computePolicies is answered.
      if (method == HttpMethod.GET && parts.length >= 3 && "computePolicies".equals(parts[parts.length - 1])) {
         StandInCloud.Vdc v = vdc(parts[parts.length - 2]);
         VdcComputePolicyReferencesType refs = new VdcComputePolicyReferencesType();
         v.computePolicies.forEach(p -> refs.getVdcComputePolicyReference().add(ref("vdcComputePolicy", "cloudapi/1.0.0/vdcComputePolicies/", p.get("id"), p.get("name"))));
         return refs;
      }
      // Any other method or path gives 404, where the cloud director would serve the resource.
      throw new VcloudException(404, "No resource at " + path);
   }

   // ---- vCenters, network managers, VDCs and storage ----

   public com.vmware.vcloud.api.rest.schema_v1_5.extension.DatastoreType getDatastore(String datastoreId) {
      requireSystem();
      StandInCloud.Datastore d = cloud.datastore(id(datastoreId)).orElseThrow(() -> notFound("datastore", datastoreId));
      com.vmware.vcloud.api.rest.schema_v1_5.extension.DatastoreType t = new com.vmware.vcloud.api.rest.schema_v1_5.extension.DatastoreType();
      t.setId(VcdApiUtil.id2urn("datastore", d.id));
      t.setHref(api() + "/admin/extension/datastore/" + d.id);
      t.setName(d.name);
      t.setType(d.type);
      t.setTotalCapacityMb((double) d.totalMb);
      t.setUsedCapacityMb((double) d.usedMb);
      t.setUsedCapacityPercent(d.totalMb == 0 ? 0 : 100.0 * d.usedMb / d.totalMb);
      t.setProvisionedSpaceMb((double) d.usedMb);
      t.setRequestedStorageMb((double) d.usedMb);
      VimObjectRefType ref = new VimObjectRefType();
      ref.setMoRef(d.moref);
      ref.setVimObjectType("DATASTORE");
      ref.setVimServerRef(ref("vimserver", "admin/extension/vimServer/", d.vc, null));
      t.setVimObjectRef(ref);
      return t;
   }

   public VimServerType getVimServer(String vcId) {
      StandInCloud.VimServer c = cloud.vcenter(id(vcId)).orElseThrow(() -> notFound("vCenter", vcId));
      VimServerType v = new VimServerType();
      v.setId(VcdApiUtil.id2urn("vimserver", c.id));
      v.setHref(api() + "/admin/extension/vimServer/" + c.id);
      v.setName(c.name);
      v.setUuid(c.uuid);
      v.setUrl(c.url);
      v.setVcVersion(c.version);
      return v;
   }

   public ShieldManagerType getNsxVManager(VimServerType vc) {
      StandInCloud.VimServer c = cloud.vcenter(id(vc.getId())).orElseThrow(() -> notFound("vCenter", vc.getId()));
      if (c.nsxvUrl == null) {
         return null;
      }
      ShieldManagerType m = new ShieldManagerType();
      m.setName(c.nsxvName);
      m.setUrl(c.nsxvUrl);
      m.setUsername(c.nsxvUser);
      m.setSoftwareVersion(c.nsxvVersion);
      return m;
   }

   public VdcType getVdc(UUID vdcId) {
      StandInCloud.Vdc v = vdc(vdcId.toString());
      VdcType t = new VdcType();
      t.setId(VcdApiUtil.id2urn("vdc", v.id));
      t.setHref(api() + "/vdc/" + v.id);
      t.setName(v.name);
      t.setIsEnabled(v.enabled);
      t.setVmQuota(v.vmQuota);
      SupportedHardwareVersionsType hw = new SupportedHardwareVersionsType();
      // Every VDC reports the same fixed list, vmx-07 through vmx-21, unlike the cloud director,
      // where the list follows the VDC's provider hardware.
      for (int i = 7; i <= 21; i++) {
         HardwareVersionType h = new HardwareVersionType();
         h.setContent(i < 10 ? "vmx-0" + i : "vmx-" + i);
         hw.getSupportedHardwareVersion().add(h);
      }
      CapabilitiesType caps = new CapabilitiesType();
      caps.setSupportedHardwareVersions(hw);
      t.setCapabilities(caps);
      VdcStorageProfilesType profiles = new VdcStorageProfilesType();
      v.storagePolicies.forEach(p -> profiles.getVdcStorageProfile().add(ref("vdcstorageProfile", "vdcStorageProfile/", p.id, p.name)));
      t.setVdcStorageProfiles(profiles);
      return t;
   }

   public VdcReferencesType getOrgVdcsFromPvdc(UUID pvdcId) {
      requireSystem();
      VdcReferencesType refs = new VdcReferencesType();
      cloud.vdcs.stream().filter(v -> pvdcId.toString().equals(id(v.providerVdc)))
            .forEach(v -> refs.getVdcReference().add(ref("vdc", "vdc/", v.id, v.name)));
      return refs;
   }

   public VMWStorageProfilesType getVimStorageProfiles(String vimServerId) {
      requireSystem();
      VMWStorageProfilesType t = new VMWStorageProfilesType();
      cloud.vdcs.stream().filter(v -> id(vimServerId).equals(v.vc)).flatMap(v -> v.storagePolicies.stream()).forEach(p -> {
         VMWStorageProfileType s = new VMWStorageProfileType();
         s.setName(p.name);
         s.setMoRef(p.moref);
         t.getVMWStorageProfile().add(s);
      });
      return t;
   }

   public ReferenceType createStorageProfileRef(String storageProfileId) {
      return storageProfileId == null ? null : ref("vdcstorageProfile", "vdcStorageProfile/", id(storageProfileId), null);
   }

   public GatewayType getEdgeGateway(String gatewayId) {
      StandInCloud.EdgeGateway e = cloud.edgeGateway(id(gatewayId)).orElseThrow(() -> notFound("edge gateway", gatewayId));
      StandInCloud.Vdc v = vdc(cloud.vdcOfEdgeGateway(e.id).get().id);
      GatewayType g = new GatewayType();
      g.setId(VcdApiUtil.id2urn("gateway", e.id));
      g.setName(e.name);
      GatewayBackingRefType backing = new GatewayBackingRefType();
      ReferenceType vc = new ReferenceType();
      vc.setId(cloud.vcenter(String.valueOf(v.vc)).map(c -> c.uuid).orElse(v.vc));
      backing.setVCRef(vc);
      g.setGatewayBackingRef(backing);
      return g;
   }

   public AdminCatalogType getAdminCatalog(UUID catalogId) {
      StandInCloud.Catalog c = cloud.catalogs.stream().filter(x -> x.id.equals(catalogId.toString())).findFirst()
            .orElseThrow(() -> notFound("catalog", catalogId.toString()));
      AdminCatalogType t = new AdminCatalogType();
      t.setId(VcdApiUtil.id2urn("catalog", c.id));
      t.setName(c.name);
      ExternalCatalogSubscriptionParamsType sub = new ExternalCatalogSubscriptionParamsType();
      sub.setSubscribeToExternalFeeds(c.subscribed);
      t.setExternalCatalogSubscriptionParams(sub);
      return t;
   }

   // ---- vApps and VMs ----

   public VAppType getVapp(String vappId) {
      StandInCloud.VApp a = vapp(vappId);
      VAppType t = new VAppType();
      t.setId(VcdApiUtil.id2urn("vapp", a.id));
      t.setHref(api() + "/vApp/vapp-" + a.id);
      t.setName(a.name);
      t.setDescription(a.description);
      t.setStatus(a.status);
      t.setDeployed(a.deployed);
      t.setDateCreated(date(a.created));
      t.setAutoNature(false);
      t.setInMaintenanceMode(false);
      OwnerType owner = new OwnerType();
      owner.setUser(cloud.users.stream().filter(u -> u.name.equals(a.owner)).findFirst()
            .map(u -> ref("user", "admin/user/", u.id, u.name)).orElse(null));
      t.setOwner(owner);
      LinkType up = new LinkType();
      up.setRel("up");
      up.setHref(api() + "/vdc/" + a.vdc);
      t.getLink().add(up);
      VAppChildrenType children = new VAppChildrenType();
      a.vms.forEach(m -> children.getVm().add(toVm(a, m)));
      t.setChildren(children);
      LeaseSettingsSectionType lease = new LeaseSettingsSectionType();
      lease.setStorageLeaseInSeconds(a.storageLeaseSeconds);
      t.getSection().add(element("LeaseSettingsSection", LeaseSettingsSectionType.class, lease));
      StartupSectionType startup = getVappStartupInfo(vappId);
      t.getSection().add(element("StartupSection", StartupSectionType.class, startup));
      t.getSection().add(element("NetworkConfigSection", NetworkConfigSectionType.class, networkConfig(a)));
      return t;
   }

   // The vApp network its VMs connect to: the VDC's first network, bridged.
   private NetworkConfigSectionType networkConfig(StandInCloud.VApp a) {
      NetworkConfigSectionType section = new NetworkConfigSectionType();
      StandInCloud.Vdc v = cloud.vdc(a.vdc).get();
      if (v.networks.isEmpty()) {
         return section;
      }
      StandInCloud.Network n = v.networks.get(0);
      IpScopeType scope = new IpScopeType();
      scope.setIsInherited(true);
      scope.setIsEnabled(true);
      scope.setGateway(n.gateway);
      int bits = n.prefixLength == null ? 24 : n.prefixLength;
      long mask = bits == 0 ? 0 : 0xffffffffL << (32 - bits) & 0xffffffffL;
      scope.setNetmask((mask >> 24) + "." + (mask >> 16 & 255) + "." + (mask >> 8 & 255) + "." + (mask & 255));
      IpRangesType ranges = new IpRangesType();
      for (java.util.List<String> r : n.ipRanges) {
         IpRangeType range = new IpRangeType();
         range.setStartAddress(r.get(0));
         range.setEndAddress(r.get(1));
         ranges.getIpRange().add(range);
      }
      scope.setIpRanges(ranges);
      IpScopesType scopes = new IpScopesType();
      scopes.getIpScope().add(scope);
      NetworkConfigurationType configuration = new NetworkConfigurationType();
      configuration.setFenceMode("bridged");
      configuration.setParentNetwork(ref("network", "admin/network/", n.id, n.name));
      configuration.setIpScopes(scopes);
      VAppNetworkConfigurationType config = new VAppNetworkConfigurationType();
      config.setNetworkName(n.name);
      config.setConfiguration(configuration);
      section.getNetworkConfig().add(config);
      return section;
   }

   public VmType getVm(String vmId) {
      StandInCloud.Vm m = vm(vmId);
      return toVm(cloud.vappOfVm(m.id).get(), m);
   }

   private VmType toVm(StandInCloud.VApp a, StandInCloud.Vm m) {
      VmType t = new VmType();
      t.setId(VcdApiUtil.id2urn("vm", m.id));
      t.setHref(api() + "/vApp/vm-" + m.id);
      t.setName(m.name);
      t.setDescription(m.description);
      t.setStatus(m.status);
      t.setDeployed(m.deployed);
      t.setEncrypted(m.encrypted);
      t.setDateCreated(date(a.created));
      t.setVAppScopedLocalId(m.id);
      t.setStorageProfile(createStorageProfileRef(m.storagePolicy));
      // The compute policy is always empty, whatever policy the VM has.
      t.setComputePolicy(new ComputePolicyType());
      LinkType up = new LinkType();
      up.setRel("up");
      up.setHref(api() + "/vApp/vapp-" + a.id);
      t.getLink().add(up);
      if (m.replicationState != null) {
         ReplicationTrackingSettingsType rt = new ReplicationTrackingSettingsType();
         rt.setReplicationTrackingVmState(m.replicationState);
         t.setReplicationTrackingSettings(rt);
      }
      VmVimInfoType vim = new VmVimInfoType();
      VimObjectRefType vmRef = new VimObjectRefType();
      vmRef.setMoRef(m.moref);
      vmRef.setVimObjectType("VIRTUAL_MACHINE");
      vmRef.setVimServerRef(ref("vimserver", "admin/extension/vimServer/", m.vc, null));
      vim.setVmVimObjectRef(vmRef);
      VCloudExtensionType ext = new VCloudExtensionType();
      ext.getAny().add(element("VmVimInfo", VmVimInfoType.class, vim));
      t.getVCloudExtension().add(ext);
      StandInVcenter.Hardware vcHw = StandInVcenter.hardware(m.moref);
      VmSpecSectionType spec = new VmSpecSectionType();
      spec.setOsType(vcHw != null && vcHw.guestId != null ? vcHw.guestId : m.osType);
      spec.setNumCpus(vcHw != null ? vcHw.numCpus : m.numCpus);
      spec.setNumCoresPerSocket(vcHw != null ? vcHw.coresPerSocket : 1);
      ComputeResourceType memory = new ComputeResourceType();
      memory.setConfigured(vcHw != null ? vcHw.memoryMb : m.memoryMb);
      spec.setMemoryResourceMb(memory);
      HardwareVersionType hw = new HardwareVersionType();
      hw.setContent(vcHw != null && vcHw.version != null ? vcHw.version : "vmx-" + m.hwVersion);
      spec.setHardwareVersion(hw);
      spec.setVirtualCpuType(VirtualCpuTypeType.VM_64);
      DiskSectionType diskSection = new DiskSectionType();
      for (RASDType item : disks(m, vcHw).getItem()) {
         DiskSettingsType d = new DiskSettingsType();
         d.setDiskId(item.getInstanceID().getValue());
         d.setSizeMb(item.getVirtualQuantity().getValue().longValue() / (1024 * 1024));
         d.setOverrideVmDefault(false);
         d.setStorageProfile(createStorageProfileRef(m.storagePolicy));
         diskSection.getDiskSettings().add(d);
      }
      spec.setDiskSection(diskSection);
      t.getSection().add(vcloudObjectFactory.createVmSpecSection(spec));
      OperatingSystemSectionType os = new OperatingSystemSectionType();
      os.setDescription(msg(spec.getOsType()));
      t.getSection().add(element("OperatingSystemSection", OperatingSystemSectionType.class, os));
      t.getSection().add(element("GuestCustomizationSection", GuestCustomizationSectionType.class, gcSection(m)));
      NetworkConnectionSectionType nics = networkConnections(m, vcHw);
      t.getSection().add(element("NetworkConnectionSection", NetworkConnectionSectionType.class, nics));
      VirtualHardwareSectionType hwSection = new VirtualHardwareSectionType();
      hwSection.getItem().add(quantity("3", "Virtual CPU", spec.getNumCpus(), "hertz * 10^6"));
      hwSection.getItem().add(quantity("4", "Memory", memory.getConfigured(), "byte * 2^20"));
      for (NetworkConnectionType n : nics.getNetworkConnection()) {
         RASDType nic = new RASDType();
         nic.setResourceType(cim("10"));
         nic.setElementName(cim("Network adapter " + n.getNetworkConnectionIndex()));
         nic.setAddress(cim(n.getMACAddress()));
         nic.setAddressOnParent(cim(String.valueOf(n.getNetworkConnectionIndex())));
         CimString connection = cim(n.getNetwork());
         connection.getOtherAttributes().put(new QName("http://www.vmware.com/vcloud/v1.5", "primaryNetworkConnection"),
               String.valueOf(n.getNetworkConnectionIndex().equals(nics.getPrimaryNetworkConnectionIndex())));
         nic.getConnection().add(connection);
         hwSection.getItem().add(nic);
      }
      hwSection.getItem().addAll(disks(m, vcHw).getItem());
      t.getSection().add(element("VirtualHardwareSection", VirtualHardwareSectionType.class, hwSection));
      return t;
   }

   private static RASDType quantity(String resourceType, String name, long value, String units) {
      RASDType item = new RASDType();
      item.setResourceType(cim(resourceType));
      item.setElementName(cim(name));
      CimUnsignedLong q = new CimUnsignedLong();
      q.setValue(BigInteger.valueOf(value));
      item.setVirtualQuantity(q);
      item.setVirtualQuantityUnits(cim(units));
      return item;
   }

   // The VM's NICs as its vCenter has them, each connected to the VDC's first network.
   private NetworkConnectionSectionType networkConnections(StandInCloud.Vm m, StandInVcenter.Hardware vcHw) {
      NetworkConnectionSectionType section = new NetworkConnectionSectionType();
      StandInCloud.Vdc v = cloud.vdc(cloud.vappOfVm(m.id).get().vdc).get();
      String network = v.networks.isEmpty() ? "none" : v.networks.get(0).name;
      int index = 0;
      for (com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard card : vcHw == null ? java.util.List.<com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard>of() : vcHw.nics) {
         NetworkConnectionType n = new NetworkConnectionType();
         n.setNetworkConnectionIndex(index++);
         n.setNetwork(network);
         n.setMACAddress(card.getMacAddress());
         n.setIsConnected(card.getConnectable() != null && card.getConnectable().getConnected());
         // Every NIC reports DHCP, unlike the cloud director, which reports each connection's
         // actual allocation mode and IP.
         n.setIpAddressAllocationMode("DHCP");
         n.setNetworkAdapterType(card.getClass().getSimpleName().replace("Virtual", "").toUpperCase());
         section.getNetworkConnection().add(n);
      }
      section.setPrimaryNetworkConnectionIndex(index > 0 ? 0 : null);
      return section;
   }

   private GuestCustomizationSectionType gcSection(StandInCloud.Vm m) {
      GuestCustomizationSectionType gc = new GuestCustomizationSectionType();
      gc.setEnabled(m.guestCustomization);
      gc.setComputerName(m.computerName == null ? m.name : m.computerName);
      // Sid change, domain join, admin password and auto logon always read as off here, whatever
      // was set, since only the enabled flag and computer name are kept.
      gc.setChangeSid(false);
      gc.setJoinDomainEnabled(false);
      gc.setUseOrgSettings(false);
      gc.setAdminPasswordEnabled(false);
      gc.setAdminPasswordAuto(false);
      gc.setResetPasswordRequired(false);
      gc.setAdminAutoLogonEnabled(false);
      return gc;
   }

   public RasdItemsListType getVmDisks(String vmId) {
      StandInCloud.Vm m = vm(vmId);
      return disks(m, StandInVcenter.hardware(m.moref));
   }

   // The VM's disks as its vCenter has them.
   private RasdItemsListType disks(StandInCloud.Vm m, StandInVcenter.Hardware vcHw) {
      RasdItemsListType list = new RasdItemsListType();
      for (com.vmware.vim.binding.vim.vm.device.VirtualDisk d : vcHw == null ? java.util.List.<com.vmware.vim.binding.vim.vm.device.VirtualDisk>of() : vcHw.disks) {
         RASDType disk = quantity("17", d.getDeviceInfo() == null ? "Hard disk" : d.getDeviceInfo().getLabel(),
               d.getCapacityInBytes() != null ? d.getCapacityInBytes() : d.getCapacityInKB() * 1024, "byte");
         disk.setInstanceID(cim(String.valueOf(d.getKey())));
         CimString host = cim(null);
         host.getOtherAttributes().put(new QName("http://www.vmware.com/vcloud/v1.5", "storageProfileHref"),
               m.storagePolicy == null ? null : api() + "/vdcStorageProfile/" + m.storagePolicy);
         disk.getHostResource().add(host);
         list.getItem().add(disk);
      }
      return list;
   }

   public GuestCustomizationSectionType getGuestCustomizationSection(String vmId) {
      return gcSection(vm(vmId));
   }

   public GuestCustomizationStatusSectionType getGuestCustomizationStatus(String vmId) {
      StandInCloud.Vm m = vm(vmId);
      GuestCustomizationStatusSectionType s = new GuestCustomizationStatusSectionType();
      // The status is derived, GC_COMPLETE only when customization is enabled and the VM is
      // powered on, rather than reported by the guest as in the cloud director.
      s.setGuestCustStatus(m.guestCustomization && m.status == Const.ResourceStatus.POWERED_ON.getId() ? "GC_COMPLETE" : "GC_PENDING");
      return s;
   }

   public TaskType setCheckPostGuestCustomizationScript(String vmId, boolean check) {
      // The check flag is ignored and nothing changes; only a finished task is returned.
      return change(vmId, "vappUpdateVm", m -> { }, a -> { });
   }

   public NetworkConnectionSectionType getVmNetworkConnectionSection(String vmId) {
      StandInCloud.Vm m = vm(vmId);
      return networkConnections(m, StandInVcenter.hardware(m.moref));
   }

   public TaskType _updateVAppNetworkConfigSection(String vappId, NetworkConfigSectionType section) {
      // The section is ignored and the vApp's network config stays as derived from the VDC's first
      // network, unlike the cloud director, which applies it.
      return change(vappId, "vappUpdateNetworkConfig", m -> { }, a -> { });
   }

   public TaskType _updateVmGuestCustomization(String vmId, GuestCustomizationSectionType section) {
      return change(vmId, "vappUpdateVm", m -> {
         m.guestCustomization = Boolean.TRUE.equals(section.isEnabled());
         if (section.getComputerName() != null) {
            m.computerName = section.getComputerName();
         }
      }, a -> { });
   }

   public TaskType _updateVmNetworkConnectionSection(String vmId, NetworkConnectionSectionType section) {
      // The section is ignored. NICs keep coming from the vCenter VM's hardware, so a new
      // connection, network or allocation mode never shows up.
      return change(vmId, "vappUpdateVm", m -> { }, a -> { });
   }

   public ProductSectionListType getVmOvfProperties(String vmId) {
      vm(vmId);
      // Always an empty list of product sections, unlike the cloud director, which returns the
      // VM's OVF properties.
      return new ProductSectionListType();
   }

   public TaskType _updateVmOvfProperties(String vmId, ProductSectionListType sections) {
      // The sections are ignored and nothing is stored.
      return change(vmId, "vappUpdateVm", m -> { }, a -> { });
   }

   public StartupSectionType getVappStartupInfo(String vappId) {
      StandInCloud.VApp a = vapp(vappId);
      StartupSectionType s = new StartupSectionType();
      int order = 0;
      for (StandInCloud.Vm m : a.vms) {
         StartupSectionItem i = new StartupSectionItem();
         i.setId(m.name);
         i.setOrder(order++);
         i.setStartAction("powerOn");
         i.setStartDelay(0);
         i.setStopAction("powerOff");
         i.setStopDelay(0);
         s.getItem().add(i);
      }
      return s;
   }

   public TaskType _setVappStartupInfo(String vappId, StartupSectionType section) {
      // The section is ignored. Startup info is always rebuilt from VM order, with
      // powerOn/powerOff and zero delays.
      return change(vappId, "vappUpdate", m -> { }, a -> { });
   }

   public LeaseSettingsSectionType getVappLeaseSettings(String vappId) {
      LeaseSettingsSectionType l = new LeaseSettingsSectionType();
      StandInCloud.VApp a = vapp(vappId);
      l.setStorageLeaseInSeconds(a.storageLeaseSeconds);
      if (a.storageLeaseSeconds > 0) {
         l.setStorageLeaseExpiration(date(a.created + a.storageLeaseSeconds * 1000L));
      }
      return l;
   }

   public TaskType updateVappLeaseSettings(String vappId, LeaseSettingsSectionType lease) {
      return change(vappId, "vappUpdateLease", m -> { },
            a -> a.storageLeaseSeconds = lease.getStorageLeaseInSeconds() == null ? 0 : lease.getStorageLeaseInSeconds());
   }

   // ---- metadata ----

   private MetadataType metadata(Map<String, String> values) {
      MetadataType t = new MetadataType();
      values.forEach((k, v) -> {
         MetadataEntryType e = new MetadataEntryType();
         e.setKey(k);
         MetadataStringValue s = new MetadataStringValue();
         s.setValue(v);
         e.setTypedValue(s);
         t.getMetadataEntry().add(e);
      });
      return t;
   }

   private static String value(MetadataTypedValue v) {
      if (v instanceof MetadataStringValue) {
         return ((MetadataStringValue) v).getValue();
      } else if (v instanceof MetadataNumberValue) {
         return String.valueOf(((MetadataNumberValue) v).getValue());
      } else if (v instanceof MetadataBooleanValue) {
         return String.valueOf(((MetadataBooleanValue) v).isValue());
      } else if (v instanceof MetadataDateTimeValue) {
         return String.valueOf(((MetadataDateTimeValue) v).getValue());
      }
      return null;
   }

   private static void apply(Map<String, String> target, MetadataType metadata) {
      metadata.getMetadataEntry().forEach(e -> target.put(e.getKey(), value(e.getTypedValue())));
   }

   public MetadataType getVappMetadata(String vappId) {
      return metadata(vapp(vappId).metadata);
   }

   public MetadataType getVmMetadata(String vmId) {
      return metadata(vm(vmId).metadata);
   }

   public TaskType _setVappMetadata(String vappId, MetadataType metadata) {
      return change(vappId, "metadataUpdate", m -> apply(m.metadata, metadata), a -> apply(a.metadata, metadata));
   }

   public TaskType _setVmMetadata(String vmId, MetadataType metadata) {
      return _setVappMetadata(vmId, metadata);
   }

   public TaskType _updateVappMetadataEntry(String vappId, String key, MetadataValueType value) {
      return change(vappId, "metadataUpdate", m -> m.metadata.put(key, value(value.getTypedValue())),
            a -> a.metadata.put(key, value(value.getTypedValue())));
   }

   public TaskType _updateVmMetadataEntry(String vmId, String key, MetadataValueType value) {
      return _updateVappMetadataEntry(vmId, key, value);
   }

   public TaskType _deleteVappMetadataEntry(String vappId, String key, MetadataDomainTagType domain) {
      // The domain is ignored. Metadata here has no domains and holds only string values.
      return change(vappId, "metadataDelete", m -> m.metadata.remove(key), a -> a.metadata.remove(key));
   }

   public TaskType _deleteVmMetadataEntry(String vmId, String key, MetadataDomainTagType domain) {
      return _deleteVappMetadataEntry(vmId, key, domain);
   }

   // ---- power, updates, owners ----

   // Deploys and powers on, or undeploys and powers off, a VM or a vApp with all its VMs, and their vCenter VMs.
   private TaskType power(String id, String operation, boolean on) {
      int status = status(on);
      Consumer<StandInCloud.Vm> onVm = m -> {
         m.deployed = on;
         m.status = status;
         StandInVcenter.power(m.moref, on);
      };
      return change(id, operation, onVm.andThen(m -> follow(cloud.vappOfVm(m.id).get())), a -> {
         a.deployed = on;
         a.status = status;
         a.vms.forEach(onVm);
      });
   }

   // A vApp is on while one of its VMs is.
   private static void follow(StandInCloud.VApp a) {
      a.deployed = a.vms.stream().anyMatch(m -> m.status == Const.ResourceStatus.POWERED_ON.getId());
      a.status = status(a.deployed);
   }

   private static int status(boolean on) {
      return (on ? Const.ResourceStatus.POWERED_ON : Const.ResourceStatus.POWERED_OFF).getId();
   }

   public TaskType _powerOnVapp(String vappId) {
      return power(vappId, "vappDeploy", true);
   }

   public TaskType _undeployVapp(String vappId, UndeployVAppParamsType params) {
      // The undeploy params are ignored and the power-off action is always used.
      return power(vappId, "vappUndeployPowerOff", false);
   }

   public TaskType _undeployVm(String vmId, UndeployVAppParamsType params) {
      return _undeployVapp(vmId, params);
   }

   public TaskType _reconfigureVm(String vmId, VmType vm) {
      return change(vmId, "vappUpdateVm", m -> {
         if (vm.getName() != null) {
            m.name = vm.getName();
         }
         if (vm.getDescription() != null) {
            m.description = vm.getDescription();
         }
         if (vm.getStorageProfile() != null) {
            m.storagePolicy = id(vm.getStorageProfile().getHref());
         }
      }, a -> { });
   }

   public TaskType _updateVApp(String vappId, VAppType vapp) {
      return change(vappId, "vappUpdate", m -> { }, a -> {
         if (vapp.getName() != null) {
            a.name = vapp.getName();
         }
         a.description = vapp.getDescription();
      });
   }

   public void changeVappOwner(String vappId, String userId) {
      StandInCloud.User u = cloud.userById(id(userId)).orElseThrow(() -> notFound("user", userId));
      change(vappId, "vappChangeOwner", m -> { }, a -> a.owner = u.name);
   }

   public TaskType _removeVmSnapshots(String vmId) {
      // Nothing is removed, since VMs here have no snapshots.
      return change(vmId, "vappRemoveSnapshots", m -> { }, a -> { });
   }

   public TaskType _deleteVApp(String vappId) {
      synchronized (cloud) {
         StandInCloud.VApp a = vapp(vappId);
         cloud.vapps.remove(a);
         return task("vdcDeleteVapp", vappRef(a));
      }
   }

   public TaskType _deleteVM(String vmId) {
      synchronized (cloud) {
         StandInCloud.Vm m = vm(vmId);
         cloud.vappOfVm(m.id).get().vms.remove(m);
         return task("vappDeleteVm", vmRef(m));
      }
   }

   // ---- replication tracking VMs and imports ----

   private StandInCloud.VApp newVapp(StandInCloud.Vdc vdc, String name, String description) {
      StandInCloud.VApp a = new StandInCloud.VApp();
      a.name = name;
      a.description = description;
      a.vdc = vdc.id;
      a.owner = user().name;
      cloud.vapps.add(a);
      return a;
   }

   private StandInCloud.Vm newVm(StandInCloud.VApp a, String name, String moref, String vc) {
      StandInCloud.Vm m = new StandInCloud.Vm();
      m.name = name;
      m.moref = moref;
      m.vc = vc;
      StandInCloud.Vdc v = cloud.vdc(a.vdc).get();
      m.storagePolicy = v.storagePolicies.stream().filter(p -> p.isDefault).findFirst().map(p -> p.id).orElse(null);
      a.vms.add(m);
      return m;
   }

   private VAppType withTask(StandInCloud.VApp a, String operation) {
      VAppType t = getVapp(a.id);
      t.setTasks(tasks(task(operation, vappRef(a))));
      return t;
   }

   public ComposeVAppParamsType createComposeVAppParamsType(String name, Optional<?> description) {
      ComposeVAppParamsType p = new ComposeVAppParamsType();
      p.setName(name);
      p.setDescription(description.map(String::valueOf).orElse(null));
      return p;
   }

   public VAppType _composeVapp(UUID vdcId, ComposeVAppParamsType params) {
      synchronized (cloud) {
         return withTask(newVapp(vdc(vdcId.toString()), params.getName(), params.getDescription()), "vdcComposeVapp");
      }
   }

   public RecomposeVAppParamsType createRecomposeVAppParamsType(String vmId, NetworkConnectionSectionType section) {
      RecomposeVAppParamsType p = new RecomposeVAppParamsType();
      p.setSourceVmId(vmId);
      p.setNetworkConnectionSection(section);
      return p;
   }

   public TaskType _recomposeVapp(String vappId, RecomposeVAppParamsType params) {
      synchronized (cloud) {
         StandInCloud.VApp target = vapp(vappId);
         StandInCloud.Vm m = vm(params.getSourceVmId());
         StandInCloud.VApp source = cloud.vappOfVm(m.id).get();
         if (source != target) {
            source.vms.remove(m);
            target.vms.add(m);
         }
         return task("vdcRecomposeVapp", vappRef(target));
      }
   }

   /**
    * The guest customization, NIC section and vCenter id are not put into the params; only the
    * name, storage profile, disks, spec and VDC are.
    */
   public CreateVmParamsType createRtVmParamsType(VmSpecSectionType spec, GuestCustomizationSectionType gc, NetworkConnectionSectionType nics,
         ReferenceType storageProfile, UUID vdcId, UUID vimServerId, String name, ReplicationTrackingDiskSectionType disks) {
      CreateVmParamsType p = new CreateVmParamsType();
      VmType vm = new VmType();
      vm.setName(name);
      vm.setStorageProfile(storageProfile);
      vm.setReplicationTrackingDiskSection(disks);
      vm.getSection().add(vcloudObjectFactory.createVmSpecSection(spec));
      p.setName(name);
      p.setCreateVm(vm);
      p.setVdc(ref("vdc", "vdc/", vdcId.toString(), null));
      return p;
   }

   public TaskType _createVm(UUID vdcId, CreateVmParamsType params) {
      synchronized (cloud) {
         StandInCloud.Vdc v = vdc(vdcId.toString());
         StandInCloud.VApp a = newVapp(v, params.getName(), null);
         StandInCloud.Vm m = newVm(a, params.getName(), null, v.vc);
         m.replicationState = Const.RtVmReplicationState.REPLICATION_MODE.name();
         if (params.getCreateVm() != null && params.getCreateVm().getStorageProfile() != null) {
            m.storagePolicy = id(params.getCreateVm().getStorageProfile().getHref());
         }
         return task("vdcCreateVm", vmRef(m));
      }
   }

   public TaskType convertVmToRtVm(String vmId, ReplicationTrackingDiskSectionType disks) {
      // The disk section is ignored. Only the replication state is set, and the VM's disks are
      // left as they were.
      return change(vmId, "vappConvertToRtVm", m -> m.replicationState = Const.RtVmReplicationState.REPLICATION_MODE.name(), a -> { });
   }

   public TaskType _updateRtVmSettings(String vmId, ReplicationTrackingSettingsType settings) {
      return change(vmId, "vappUpdateRtVm", m -> m.replicationState = settings.getReplicationTrackingVmState(), a -> { });
   }

   public TaskType promoteRtVm(String vmId) {
      return change(vmId, "vappPromoteRtVm", m -> m.replicationState = null, a -> { });
   }

   public TaskType _convertStandAloneVmToVApp(String vmId, VAppType vapp) {
      // Neither the VM nor its vApp is changed, unlike the cloud director, which turns the
      // standalone VM into a vApp as given.
      return change(vmId, "vappConvert", m -> { }, a -> { });
   }

   // An imported VM is on or off as its vCenter VM is.
   private static void imported(StandInCloud.VApp a, StandInCloud.Vm m) {
      m.deployed = StandInVcenter.poweredOn(m.moref);
      m.status = status(m.deployed);
      follow(a);
   }

   public VAppType _importVm(String vimServerId, ImportVmAsVAppParamsType params) {
      synchronized (cloud) {
         StandInCloud.Vdc v = vdc(id(params.getVdc().getHref()));
         StandInCloud.VApp a = newVapp(v, params.getName(), params.getDescription());
         StandInCloud.Vm m = newVm(a, params.getVmName(), params.getVmMoRef(), id(vimServerId));
         if (params.getVdcStorageProfile() != null) {
            m.storagePolicy = id(params.getVdcStorageProfile().getHref());
         }
         imported(a, m);
         return withTask(a, "vdcImportVm");
      }
   }

   public TaskType _importVmIntoVapp(String vimServerId, ImportVmIntoExistingVAppParamsType params) {
      synchronized (cloud) {
         StandInCloud.VApp a = vapp(params.getVApp().getHref());
         StandInCloud.Vm m = newVm(a, params.getVmName(), params.getVmMoRef(), id(vimServerId));
         m.description = params.getVmDescription();
         if (params.getVdcStorageProfile() != null) {
            m.storagePolicy = id(params.getVdcStorageProfile().getHref());
         }
         imported(a, m);
         return task("vappImportVm", vmRef(m));
      }
   }

   // ---- templates and catalogs ----

   public VAppTemplateType getVAppTemplate(String templateId) {
      // Templates are never kept here, so every id gives 404.
      throw notFound("vApp template", templateId);
   }

   public TaskType captureVAppAsTemplate(String catalogId, CaptureVAppParamsType params) {
      cloud.catalogs.stream().filter(c -> c.id.equals(id(catalogId))).findFirst().orElseThrow(() -> notFound("catalog", catalogId));
      // No template is created and the vApp is not read; only a finished task naming a new random
      // template id is returned.
      return task("catalogCaptureVapp", ref("vappTemplate", "vAppTemplate/vappTemplate-", UUID.randomUUID().toString(), params.getName()));
   }

   public void changeVAppTemplateOwner(String templateId, String ownerId) {
      // This always throws 404 through getVAppTemplate, so no template owner can be changed here.
      getVAppTemplate(templateId);
   }

   // ---- independent disks ----

   public DiskCreateParamsType diskCreateParams(String name, long sizeMb, String storageProfileId, String busType, String description) {
      DiskCreateParamsType p = new DiskCreateParamsType();
      DiskType d = new DiskType();
      d.setName(name);
      d.setDescription(description);
      d.setSizeMb(sizeMb);
      d.setBusType(busType);
      d.setStorageProfile(createStorageProfileRef(storageProfileId));
      p.setDisk(d);
      return p;
   }

   // The disk goes to a datastore of its storage policy (the VDC's default one when none is given); in the vCenter it
   // is held by a VM named "<disk name> (<disk id>)".
   public DiskType _createIndependentDisk(UUID vdcId, DiskCreateParamsType params) {
      StandInCloud.Vdc v = vdc(vdcId.toString());
      DiskType d = params.getDisk();
      String policy = d.getStorageProfile() != null ? id(d.getStorageProfile().getHref())
            : v.storagePolicies.stream().filter(p -> p.isDefault).findFirst().map(p -> p.id).orElse(null);
      StandInCloud.Datastore ds = cloud.datastoreOfStoragePolicy(policy)
            .orElseThrow(() -> new VcloudException(400, "No datastore for storage policy " + policy));
      String id = UUID.randomUUID().toString();
      d.setId(VcdApiUtil.id2urn("disk", id));
      d.setHref(api() + "/disk/" + id);
      d.setStorageProfile(createStorageProfileRef(policy));
      OwnerType owner = new OwnerType();
      owner.setUser(ref("user", "admin/user/", user().id, user().name));
      d.setOwner(owner);
      StandInCloud.Disk disk = new StandInCloud.Disk();
      disk.disk = d;
      disk.vdc = v.id;
      disk.datastore = ds.id;
      // The disk's space exists only as a powered-off vCenter VM holding one disk of that size.
      disk.vmMoref = StandInVcenter.createDiskVm(d.getName() + " (" + id + ")", ds.moref, d.getSizeMb());
      cloud.disks.put(id, disk);
      d.setTasks(tasks(task("vdcCreateDisk", ref("disk", "disk/", id, d.getName()))));
      return d;
   }

   private StandInCloud.Disk disk(String diskId) {
      StandInCloud.Disk d = cloud.disks.get(id(diskId));
      if (d == null) {
         throw notFound("disk", diskId);
      }
      vdc(d.vdc);
      return d;
   }

   public DiskType getDisk(String diskId) {
      return disk(diskId).disk;
   }

   public TaskType _updateIndependentDisk(DiskType disk) {
      StandInCloud.Disk d = disk(disk.getId());
      d.disk = disk;
      String policy = disk.getStorageProfile() == null ? null : id(disk.getStorageProfile().getHref());
      StandInCloud.Datastore ds = cloud.datastoreOfStoragePolicy(policy)
            .orElseThrow(() -> new VcloudException(400, "No datastore for storage policy " + policy));
      if (!ds.id.equals(d.datastore)) {
         d.datastore = ds.id;
         StandInVcenter.moveDiskVm(d.vmMoref, ds.moref);
      }
      return task("diskUpdate", ref("disk", "disk/", id(disk.getId()), disk.getName()));
   }

   public TaskType _deleteIndependentDisk(String diskId) {
      StandInCloud.Disk d = disk(diskId);
      cloud.disks.remove(id(diskId));
      StandInVcenter.removeVm(d.vmMoref);
      return task("diskDelete", ref("disk", "disk/", id(diskId), d.disk.getName()));
   }

   public void chownIndependentDisk(String diskId, ReferenceType user) {
      OwnerType owner = new OwnerType();
      owner.setUser(user);
      // The new owner is set on the stored DiskType object directly, with no task and no check
      // that the user exists.
      getDisk(diskId).setOwner(owner);
   }

   @Override
   public String toString() {
      return "VcloudClient{" + baseURI + ", user=" + (user == null ? null : user.name + "@" + user.org) + "}";
   }
}
