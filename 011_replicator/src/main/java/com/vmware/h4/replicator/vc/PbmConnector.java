/*
 * Runs caller-supplied work against the storage policy (PBM) service of one vCenter,
 * authenticating with that vCenter's session. withPbmConnection opens a vCenter connection:
 * monitoring credentials are used when a manager id is given, otherwise the default SSO-based
 * acquire. It then resolves the PBM endpoint through the lookup service, applies it to the PBM
 * settings template, and opens a PBM connection with the vCenter session id. Both connections are
 * closed when the function returns or throws.
 */
package com.vmware.h4.replicator.vc;

import com.vmware.h4.exceptions.common.FailedToConnectToLookupServiceException;
import com.vmware.h4.exceptions.common.FailedToCreateLookupServiceGateway;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.resource.ResourceFactory;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.pbm.PbmConnection;
import com.vmware.vlsi.client.pbm.VcSessionAuth;
import com.vmware.vlsi.client.sso.LsException;
import com.vmware.vlsi.client.sso.ServiceEndpoint;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class PbmConnector {
   private static final Logger log = LoggerFactory.getLogger(PbmConnector.class);
   public static final String SPS_EXTENSION_KEY = "com.vmware.vim.sps";

   @Autowired protected RuntimeConfig runtimeConfig;
   @Autowired protected ResourceFactory<PbmConnection,VlsiSettings> pbmFactory;
   @Autowired @Qualifier("pbmTemplate") protected VlsiSettings pbmTemplate;

   @Autowired
   protected VcConnector vcConnector;

   /**
    * Lets the supplied work throw PBMFault, which withPbmConnection passes on to its caller.
    */
   public interface PbmFunction<R> {
      R apply(PbmConnection pbm) throws PBMFault;
   }

   public <R> R withPbmConnection(String vcId, PbmFunction<R> func) throws PBMFault {
      return withPbmConnection(Optional.empty(), vcId, func);
   }

   public <R> R withPbmConnection(Optional<UUID> managerId, String vcId, PbmFunction<R> func) throws PBMFault {
      // Try-with-resources closes the PBM connection first and the vCenter connection second.
      try (final VcConnection vc = managerId.isPresent() ? vcConnector.acquireMonitoringConnection(managerId.get(), vcId) : vcConnector.acquire(vcId)) {
         // The PBM connection is opened inside the vCenter block so the session whose id
         // authenticates it stays open for the whole call.
         final VlsiSettings pbmSettings =
               getPbmSettings(vcId)
                     .setAuthenticator(new VcSessionAuth(vc.getProtocolBinding()
                         .getSession().getId()));
         try (final PbmConnection pbm = this.pbmFactory.acquire(pbmSettings)) {
            return func.apply(pbm);
         }
      }
   }

   protected VlsiSettings getPbmSettings(String vcId) {
      return pbmTemplate.updateFrom(pbmEndpoint(vcId));
   }


   protected ServiceEndpoint pbmEndpoint(String vcId) {
      // A missing gateway fails with FailedToCreateLookupServiceGateway before any lookup is
      // attempted.
      if (runtimeConfig.lsGateway() == null) {
         log.error("Lookup service address not configured");
         throw new FailedToCreateLookupServiceGateway();
      }
      try {
         return runtimeConfig.lsGateway().findPbm(vcId);
      } catch (LsException e) {
         log.debug("Unable to connect to PBM", e);
         throw new FailedToConnectToLookupServiceException(runtimeConfig.lsGateway().getLsUrl());
      }
   }
}
