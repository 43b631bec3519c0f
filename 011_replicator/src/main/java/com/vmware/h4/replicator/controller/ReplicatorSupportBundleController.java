/*
 * Adapts the shared support-bundle controller so that bundles belong either to a peer manager or
 * to an admin, and are scoped to match. The owner string is the manager id, a colon and the
 * principal; for admins the manager id part is empty. Single-bundle lookup for a manager filters
 * by that full owner string. Listing for a manager passes only the manager id followed by a colon.
 * The generation endpoints first check, on onprem deployments, that the manager's cloud record
 * allows log collection, and then hand the bundle id and owner to JobFactory.
 */
package com.vmware.h4.replicator.controller;

import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.config.RuntimeConfigBase;
import com.vmware.h4.common.controller.SupportBundleController;
import com.vmware.h4.common.diagnostics.SupportBundleRepo;
import com.vmware.h4.common.diagnostics.SupportBundleService;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.util.DownloadCookieUtil;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.h4.exceptions.common.SupportBundleNotFoundException;
import com.vmware.h4.replicator.api.vcloud.CloudDetails;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.services.EventsService;
import com.vmware.h4.replicator.services.onprem.CloudRepo;
import com.vmware.h4.replicator.util.ReplicatorSecurityHolder;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ReplicatorSupportBundleController extends SupportBundleController {

   @Autowired
   protected JobFactory jobFactory;

   @Autowired
   protected Environment environment;

   /**
    * This bean may be absent. It is read only when the caller is a manager and the onprem profile
    * is active.
    */
   @Autowired(required = false)
   protected CloudRepo cloudRepo;

   public ReplicatorSupportBundleController(final SupportBundleRepo supportBundleRepo,
                                            final SupportBundleService supportBundleService,
                                            final RuntimeConfigBase runtimeConfig,
                                            final H4SecurityHolder securityHolder,
                                            final DownloadCookieUtil downloadCookieUtil,
                                            final EventsService eventsService) {
      super(supportBundleRepo, supportBundleService, runtimeConfig, securityHolder,downloadCookieUtil,
         eventsService,"rtr");
   }

   @Override
   protected String getBundleOwner() {
      String managerId;
      // For example, manager M with principal P gets the owner "M:P", and an admin with principal
      // P gets ":P". The manager branch is checked first, so a caller with peer details is treated
      // as a manager even if it is also an admin.
      if (isManager()) {
         managerId = ((ReplicatorSecurityHolder)securityHolder).getManagerId().toString();
      } else if (securityHolder.isAdmin()) {
         managerId = "";
      } else {
         // A caller that is neither a peer nor an admin is rejected as unauthenticated rather than
         // given an owner.
         throw new NotAuthenticatedException();
      }

      return managerId + ":" + securityHolder.getPrincipal();
   }

   private boolean isManager() {
      // A caller counts as a manager exactly when the holder has peer details for it. The cast
      // requires the injected holder to be a ReplicatorSecurityHolder.
      return ((ReplicatorSecurityHolder)securityHolder).getPeerDetails() != null;
   }

   private boolean isLogCollectionFromCloudEnabled() {
      UUID managerId = ((ReplicatorSecurityHolder)securityHolder).getManagerId();
      // Looks up the calling manager's cloud record. This is reached only through the check below.
      CloudDetails cloudDetails = cloudRepo.getById(managerId);

      return cloudDetails.allowLogCollectionFromCloud;
   }

   private void validateLogCollectionIsAllowed() {
      // The order of the && checks matters. The cloud lookup runs only for managers on onprem, so
      // admins and other profiles never touch cloudRepo, which may be absent.
      if (isManager() &&
           environment.acceptsProfiles(Profiles.of("onprem")) &&
           !isLogCollectionFromCloudEnabled()) {
         throw new PermissionDeniedException();
      }
   }

   @Override
   protected SupportBundleInfo getBundle(final UUID bundleId) {
      Optional<SupportBundleInfo> bundleInfo;
      // Managers find a bundle by its id together with their full owner string. Other callers look
      // it up by id alone.
      if (isManager()) {
         bundleInfo = supportBundleRepo.findById(bundleId, getBundleOwner());
      } else {
         bundleInfo = supportBundleRepo.findById(bundleId);
      }

      // An empty result becomes SupportBundleNotFoundException carrying the id as text. For a
      // manager this includes a bundle stored under another owner.
      return bundleInfo.orElseThrow(() -> new SupportBundleNotFoundException(bundleId.toString()));
   }

   @Override
   protected List<SupportBundleInfo> listBundles() {
      if (isManager()) {
         // Passes the manager id and a colon without the principal. getBundle, by contrast,
         // matches on the full owner string.
         return supportBundleRepo.allForOwner(((ReplicatorSecurityHolder) securityHolder).getManagerId() + ":");
      } else if (securityHolder.isAdmin()) {
         return supportBundleRepo.all();
      } else {
         throw new NotAuthenticatedException();
      }
   }

   @RequestMapping(method = RequestMethod.POST, value = "/diagnostics/bundles")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<SupportBundleInfo> generate() {
      // Validation runs before a random bundle id is drawn and a task is built, so a refused
      // request starts no job.
      this.validateLogCollectionIsAllowed();
      return supportBundleJob(UUID.randomUUID(), getBundleOwner());
   }

   @RequestMapping(method = RequestMethod.POST, value = "/diagnostics/bundles/{bundleId}")
   @ResponseStatus(HttpStatus.ACCEPTED)
   public ApiTask<SupportBundleInfo> generateWithId(@PathVariable final UUID bundleId) {
      this.validateLogCollectionIsAllowed();
      // Same as generate, except that the bundle id comes from the path instead of being random.
      return supportBundleJob(bundleId, getBundleOwner());
   }

   protected ApiTask<SupportBundleInfo> supportBundleJob(final UUID bundleId, final String owner) {
      // Builds the generation task from JobFactory using the id and the owner computed by the
      // caller.
      return jobFactory.supportBundleJob(bundleId, owner);
   }

   @Override
   public ApiTask<Void> supportBundleRemovalJob(UUID bundleId) {
      // Removal tasks are created from the bundle id alone.
      return jobFactory.supportBundleRemovalJob(bundleId);
   }
}
