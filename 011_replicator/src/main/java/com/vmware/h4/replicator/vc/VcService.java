/*
 * Reads vCenter Server advanced settings through the settings OptionManager to report the site
 * name, FQDN, managed IP and API version of a connected vCenter, and polls a VM until it reaches a
 * requested power state. Settings are read with one call and searched in memory. When the account
 * lacks permission, an empty settings array is used, so every lookup falls back to its "<... not
 * set>" placeholder text instead of failing.
 */
package com.vmware.h4.replicator.vc;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.replicator.api.inventory.VcenterSummary;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class VcService {
   private static final Logger log = LoggerFactory.getLogger(VcService.class);

   /**
    * Accepts an already-fetched settings array so callers such as getVcSummary can reuse one
    * server round trip for several keys.
    */
   protected String getSiteName(OptionValue[] options) {
      return optionValue(options, "VirtualCenter.InstanceName", "<InstanceName not set>");
   }

   public String getSiteName(VcConnection vcConn) {
      return getSiteName(vcOptions(vcConn));
   }

   public VcenterSummary getVcSummary(String vcId, VcConnection vcConn) {
      // One settings fetch serves all three lookups below.
      OptionValue[] options = vcOptions(vcConn);
      String siteName = getSiteName(options);
      String mgmtFqdn = optionValue(options, "VirtualCenter.FQDN", "<FQDN not set>");
      String mgmtIp = optionValue(options, "VirtualCenter.ManagedIP", "<ManagedIP not set>");
      // The API version comes from the connection's service content, not from the settings array,
      // so it is reported even when the settings lookup was denied.
      return new VcenterSummary(vcId, mgmtFqdn, mgmtIp, siteName, vcConn.getContent().about.apiVersion);
   }

   public boolean waitForPowerState(VcConnection vcConn,
                                        String vmId,
                                        VirtualMachine.PowerState desiredState,
                                        JobExecution<Void> jobExecution,
                                        long pollInterval,
                                        long timeout) {
      VirtualMachine vm = (VirtualMachine) vcConn.createStub(VirtualMachine.class, vmId);
      // The deadline is checked only at the top of the loop, so a call can overrun it by up to one
      // poll interval plus one query; with a timeout of zero or less the loop never runs and false
      // is returned without checking the VM.
      long endTime = System.currentTimeMillis() + timeout;
      while (System.currentTimeMillis() < endTime) {
         // Touching the job on every pass keeps a long wait visible as active to the job engine.
         jobExecution.touch();
         try {
            // Sleeping before the first check means a VM already in the desired state is reported
            // only after one interval; for example, timeout 10000 and interval 2000 gives at most
            // about five checks.
            Thread.sleep(pollInterval);
         } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption; an
            // interrupted wait counts as not reaching the state.
            Thread.currentThread().interrupt();
            return false;
         }
         VirtualMachine.PowerState currentPowerState = vm.getSummary().getRuntime().getPowerState();
         if (desiredState.equals(currentPowerState)) {
            return true;
         }
      }
      return false;
   }

   private OptionValue[] vcOptions(VcConnection vcConn) {
      OptionManager settings = (OptionManager) vcConn.createStub(OptionManager.class, vcConn.getContent().getSetting());
      try {
         return settings.getSetting();
      } catch (NoPermission np) {
         log.warn("Could not get vCenter Server options", np);
         return new OptionValue[0];
      }
   }

   private String optionValue(OptionValue[] options, String key, String defaultValue) {
      // Matches the key exactly and skips non-String values; if several entries share a key,
      // findAny may return any of their values.
      return Arrays.stream(options)
                   .filter(option -> option.getKey().equals(key))
                   .filter(option -> option.getValue() != null)
                   .filter(option -> option.getValue() instanceof String)
                   .map(option -> (String) option.getValue())
                   .findAny()
                   .orElse(defaultValue);

   }
}
