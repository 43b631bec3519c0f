/*
 * Hashes the certificate of the host running an encrypted VM, Base64-encodes colon-separated hex
 * thumbprints, and keeps HBR replication configs pointed at the current Lwd proxy certificate. The
 * check runs once on the scheduler each time the Spring context refreshes. Encrypted replications
 * from the repo are grouped by vc id, so each vCenter connection is acquired once per pass.
 * Failures are logged per VM and per vCenter, so one bad entry does not stop the rest.
 */
package com.vmware.h4.replicator.replication.util;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.replicator.lwdproxy.LwdSettingsProvider;
import com.vmware.h4.replicator.model.SourceReplicationEntity;
import com.vmware.h4.replicator.repo.SourceReplicationRepo;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.util.CertUtil;
import com.vmware.util.HashUtil;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.binary.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class HostEncryptionService {
   private final static Logger log = LoggerFactory.getLogger(HostEncryptionService.class);

   @Autowired
   @Qualifier(value = "secureHashUtil")
   protected HashUtil hashUtil;

   @Autowired
   protected VcConnector vcConnector;

   @Autowired
   protected SourceReplicationRepo sourceReplicationRepo;

   @Autowired
   protected LwdSettingsProvider lwdSettingsProvider;

   @Autowired
   @Qualifier(value = "hostMonitorPollScheduler")
   private ScheduledExecutorService scheduler;

   /**
    * Returns null when the VM config has no key id, meaning it is not encrypted. Otherwise it
    * hashes the certificate of the host the VM currently runs on, over the same connection, before
    * try-with-resources closes it.
    */
   public String getEncryptedVmHostSha512NoAlgo(String vmId, String vcId) {
      try (VcConnection vc = vcConnector.acquireLatest(vcId)) {
         VirtualMachine sourceVm = vc.createStub(VirtualMachine.class, vmId);
         boolean encryptedSourceVm = sourceVm.getConfig().getKeyId() != null;

         return encryptedSourceVm ? getHostSha512NoAlgo(vc, sourceVm.getRuntime().host) : null;
      }
   }

   /**
    * Reads the host's certificate bytes from its config and hands them to the hash routine.
    */
   protected String getHostSha512NoAlgo(VcConnection vcConn,
         ManagedObjectReference hostMoRef) {
      HostSystem hostSystem = vcConn.createStub(HostSystem.class, hostMoRef);
      return calculateHostSha512NoAlgo(hostSystem.getConfig().getCertificate());
   }

   /**
    * The bytes are read as UTF-8 text, parsed as X.509, re-encoded, SHA-512 hashed, and then
    * passed through withoutAlgo. Checked encoding failures are wrapped in GenericServerException.
    */
   public String calculateHostSha512NoAlgo(byte[] hostCertificate) {
      try {
         return hashUtil
               .withoutAlgo(hashUtil.sha512(CertUtil.parseX509(new String(hostCertificate, StandardCharsets.UTF_8.name())).getEncoded()));
      } catch (UnsupportedEncodingException | CertificateEncodingException e) {
         throw new GenericServerException(e);
      }
   }

   public String encodeThumbprint(String thumbprint) {
      try {
         // Colons are stripped, the hex is decoded to bytes, and the bytes are Base64-encoded. For
         // example "AB:CD:EF" becomes "ABCDEF", then bytes 0xAB 0xCD 0xEF, then "q83v". Odd-length
         // or non-hex input raises DecoderException.
         return StringUtils.newStringUtf8(Base64.getEncoder().encode(Hex.decodeHex(thumbprint.replaceAll(":", ""))));
      } catch (DecoderException e) {
         log.error("Failed to format thumbprint " + thumbprint, e);
         throw new GenericServerException(e);
      }
   }

   public void updateLwdCertificates() {
      // Computed once, before any vCenter call, so a bad Lwd thumbprint aborts the whole pass and
      // every VM is compared against the same value.
      String lwdThumbprint = encodeThumbprint(lwdSettingsProvider.getLwdproxySha256NoAlgo());
      // try to fix all failures in one pass as they are independent, each inside
      // their own loop to ensure that one failure does not prevent attempt to fix other replication settings.
      Map<String, List<SourceReplicationEntity>> encryptedReplicationsPerVc = sourceReplicationRepo.getEncryptedVmReplications().stream()
            .collect(Collectors.groupingBy(SourceReplicationEntity::getVcId, Collectors.toList()));
      for (String vcId : encryptedReplicationsPerVc.keySet()) {
         try (VcConnection vcConn = vcConnector.acquireLatest(vcId)) {
            ServiceInstance serviceInstance = vcConn.createStub(ServiceInstance.class, "ServiceInstance");
            // The HbrManager reference comes from the service instance's internal content, not
            // from the regular content.
            HbrManager hbrManager =
                  vcConn.createStub(HbrManager.class, serviceInstance.retrieveInternalContent().getHbrManager());
            for (SourceReplicationEntity replication : encryptedReplicationsPerVc.get(vcId)) {
               ManagedObjectReference sourceVmRef = new MoRef(VirtualMachine.class, replication.getVmId());
               try {
                  ReplicationConfigSpec replicationConfigSpec = hbrManager.retrieveReplicationConfig(sourceVmRef);
                  // Only configs whose remote thumbprint differs are reconfigured, so rerunning
                  // the pass leaves already-updated VMs untouched.
                  if (!lwdThumbprint.equals(replicationConfigSpec.getRemoteCertificateThumbprint())) {
                     log.trace("Lwd certificate got changed updating config of encrypted vm {} of vc {}", sourceVmRef.getValue(),
                           vcId);
                     replicationConfigSpec.setRemoteCertificateThumbprint(lwdThumbprint);
                     // The returned task is only logged, not awaited, so a failure of the
                     // reconfigure itself does not reach the catch below.
                     ManagedObjectReference reconfigureTask = hbrManager.reconfigureReplication(sourceVmRef, replicationConfigSpec);
                     log.trace("Spawned reconfigure task {} for vm {} of vc {}", reconfigureTask, sourceVmRef.getValue(), vcId);
                  }
               } catch (Exception e) {
                  // Per-VM catch, so the loop moves on to the next replication of the same
                  // vCenter.
                  log.warn("Unable to retrieve or update HBR replication config of vm {} in vc {}", sourceVmRef.getValue(), vcId, e);
               }
            }
         } catch (Exception e) {
            // Reached when acquiring the connection or looking up HbrManager fails, which skips
            // only that vCenter's replications.
            log.error("Communication exception with vc {}", vcId);
         }
      }
   }

   @EventListener(ContextRefreshedEvent.class)
   public void init() {
      // A zero delay moves the check off the event thread and onto the scheduler. It runs once per
      // refresh event and is not repeated.
      scheduler.schedule(() -> updateLwdCertificates(), 0, TimeUnit.MILLISECONDS);
   }
}
