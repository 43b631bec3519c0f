/*
 * Brings the per-org replication policy mappings in the database into line with the orgs that
 * currently exist in vCD. When automatic plugin management is on, it also splits those orgs by
 * whether they are enabled. Enabled orgs get the live UI plugin and non-enabled orgs get the stub.
 * execute runs the steps in a fixed order and raises progress after each one: it queries vCD orgs,
 * reads the orgs stored in the database, deletes mappings for orgs that are gone, assigns the
 * default policy to new orgs, and then does the publish and unpublish passes.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.FailedToPublishPluginException;
import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.repo.ReplicationPolicyRepo;
import com.vmware.h4.cloud.service.PolicyService;
import com.vmware.h4.cloud.service.VcloudUiPluginInstaller;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.json.model.TenantInfo;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PolicySyncJob implements Job<Void> {
   private static final Logger log = LoggerFactory.getLogger(PolicySyncJob.class);

   @Autowired
   protected VcloudConnector vcloudConnector;

   @Autowired
   protected ReplicationPolicyRepo policyRepo;

   @Autowired
   protected PolicyService policyService;

   @Autowired
   protected VcloudUiPluginInstaller pluginInstaller;

   @Autowired
   protected RuntimeConfig runtimeConfig;

   /**
    * When true, plugin publish and unpublish failures are logged at debug level and swallowed
    * instead of failing the job. The flag is also passed into the WorkflowInfo.
    */
   private final boolean isPrivate;

   public PolicySyncJob(boolean isPrivate) {
      this.isPrivate = isPrivate;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      log.info("Starting policy sync job...");
      jobExecution.onProgress(1);

      Map<String, String> allOrgs = getVcdOrgs(jobExecution);
      jobExecution.onProgress(50);

      // Case-insensitive ordering makes "Acme" stored in the database and "ACME" from vCD count as
      // the same org, so it is neither deleted nor reassigned.
      Set<String> dbOrgs = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
      dbOrgs.addAll(policyRepo.findOrgs());
      jobExecution.onProgress(65);

      // Deletion and insertion both work from the same dbOrgs snapshot taken before anything is
      // deleted. Orgs removed here are therefore never in vcdOrgs, and the insert step is
      // unaffected.
      deleteLeftoverMappings(dbOrgs, allOrgs.keySet());
      jobExecution.onProgress(70);

      persistMissingMappings(dbOrgs, allOrgs.keySet());
      jobExecution.onProgress(75);

      if (runtimeConfig.autoPluginManagement()) {
         List<String> enabledOrgs = policyRepo.getEnabledOrgs();
         jobExecution.onProgress(80);

         // Each helper gets its own copy because both mutate the map through keySet(). Without the
         // copies, the second call would see a map the first call had already filtered.
         List<TenantInfo> eligibleTenants = eligibleTenants(new HashMap<>(allOrgs), enabledOrgs);
         List<TenantInfo> nonEligibleTenants = nonEligibleTenants(new HashMap<>(allOrgs), enabledOrgs);

         publishPlugins(eligibleTenants, nonEligibleTenants);
         jobExecution.onProgress(85);

         unpublishPlugins(eligibleTenants, nonEligibleTenants);
         jobExecution.onProgress(90);
      }

      return null;
   }

   protected List<TenantInfo> eligibleTenants(Map<String, String> allOrgs, List<String> enabledOrgNames) {
      // Filtering through keySet() removes entries from the map itself. Matching here uses plain
      // equals, unlike the case-insensitive sets above. For example, with allOrgs {a→1, b→2} and
      // enabled ["a"], this returns [a/1] and nonEligibleTenants returns [b/2].
      allOrgs.keySet().retainAll(enabledOrgNames);
      List<TenantInfo> tenants = new ArrayList<>(allOrgs.size());
      allOrgs.forEach((name, id) -> tenants.add(new TenantInfo(id, name)));
      return tenants;
   }

   protected List<TenantInfo> nonEligibleTenants(Map<String, String> allOrgs, List<String> enabledOrgNames) {
      allOrgs.keySet().removeAll(enabledOrgNames);
      List<TenantInfo> tenants = new ArrayList<>(allOrgs.size());
      allOrgs.forEach((name, id) -> tenants.add(new TenantInfo(id, name)));
      return tenants;
   }

   protected void deleteLeftoverMappings(Collection<String> dbOrgs, Collection<String> vcdOrgs) {
      Set<String> nonExistingOrgs = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
      nonExistingOrgs.addAll(dbOrgs);
      // Removal goes through the case-insensitive set, so a vCD name differing only in case still
      // removes the database entry.
      vcdOrgs.forEach(nonExistingOrgs::remove);

      // deleteOrgMappings is called even when the set is empty; a return of 0 only selects the "no
      // leftovers" log line.
      if (policyRepo.deleteOrgMappings(nonExistingOrgs) > 0) {
         log.info("Deleted mappings for orgs {}", nonExistingOrgs);
      } else {
         log.info("No leftover mappings were found");
      }
   }

   protected void persistMissingMappings(Collection<String> dbOrgs, Collection<String> vcdOrgs) {
      Set<String> nonPersistedOrgs = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
      nonPersistedOrgs.addAll(vcdOrgs);
      // What remains are vCD orgs with no mapping in the database, compared without regard to
      // case.
      nonPersistedOrgs.removeAll(dbOrgs);

      if (!nonPersistedOrgs.isEmpty()) {
         // Orgs are assigned one at a time, so a failure partway through leaves the earlier orgs
         // already assigned.
         nonPersistedOrgs.forEach(org -> policyService.assign(ReplicationPolicyInfo.DEFAULT_POLICY.id, org));
         log.info("Assigned the default policy to orgs {}", nonPersistedOrgs);
      } else {
         log.info("No new mappings have to be added");
      }
   }

   protected Map<String, String> getVcdOrgs(JobExecution<Void> jobExecution) {
      Map<String, String> result = new HashMap<>();

      // The admin client is closed when the try block ends. Each org record puts name→id into the
      // map, so a repeated name keeps the last id seen. The execution is touched once per record
      // during the query.
      try (VcloudClient client = vcloudConnector.acquireAdmin()){
         client.query.queryAll(QueryType.ORGANIZATION, QueryFormat.IDRECORDS, null, org -> {
            result.put(org.getName(), org.getId());
            jobExecution.touch();
         });
      }

      return result;
   }

   protected void publishPlugins(List<TenantInfo> eligibleTenants, List<TenantInfo> nonEligibleTenants) {
      try {
         // If the live publish throws, the stub publish is skipped, and the exception is handled
         // according to isPrivate.
         pluginInstaller.publishLivePlugin(eligibleTenants);
         pluginInstaller.publishStubPlugin(nonEligibleTenants);
      } catch (FailedToPublishPluginException e){
         if (!isPrivate) {
            throw e;
         }
         log.debug("Unable to publish to eligible tenants the c4 ui plugin.");
      }
   }

   protected void unpublishPlugins(List<TenantInfo> eligibleTenants, List<TenantInfo> nonEligibleTenant) {
      try {
         // This is the opposite pairing to publishPlugins: the live plugin is pulled from
         // non-eligible tenants and the stub from eligible ones.
         pluginInstaller.unpublishLivePlugin(nonEligibleTenant);
         pluginInstaller.unpublishStubPlugin(eligibleTenants);
      } catch (FailedToPublishPluginException e) {
         if (!isPrivate) {
            throw e;
         }
         log.debug("Unable to find the c4 plugin in vCD.");
      }
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("sync", "policies", null, isPrivate, null);
   }
}
