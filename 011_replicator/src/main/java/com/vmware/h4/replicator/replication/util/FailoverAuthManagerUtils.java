/*
 * Disables and re-enables chosen VirtualMachine methods through the vCenter AuthorizationManager
 * so a test-failover VM cannot be destroyed, relocated, cloned or otherwise changed. Disabling
 * goes through disableTestVmMethods and a configurable method list. The methods are disabled under
 * a source id built from this instance's UUID. enableTestVmMethods later re-enables only methods
 * tagged with that same source id. enableDiskConsolidation re-enables consolidateDisks no matter
 * which source disabled it. Method names are turned into VMODL method names through the VM
 * managed-object type from the shared SimpleContext.
 */
package com.vmware.h4.replicator.replication.util;

import com.vmware.h4.replicator.api.exceptions.FailedToDisableVirtualMachineMethods;
import com.vmware.h4.replicator.api.exceptions.FailedToEnableVirtualMachineMethods;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodName;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vlsi.client.SimpleContext;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FailoverAuthManagerUtils {
   /**
    * Reason text recorded with every disable request made by this class.
    */
   private static final String DISABLE_REASON = "H4 failover test";
   private static final String CONSOLIDATE_DISKS_METHOD = "consolidateDisks";

   private static final String DEFAULT_DISABLED_METHODS = "consolidateDisks, destroy, promoteDisks, relocate, removeAllSnapshots, clone";
   /**
    * Spring placeholder for the testfailover.disabled.methods property, with the list above as its
    * default value.
    */
   private static final String DISABLED_METHODS_PROPERTY = "${testfailover.disabled.methods:" + DEFAULT_DISABLED_METHODS + "}";

   /**
    * Method names parsed once at construction and reused in error exceptions as well as disable
    * requests.
    */
   protected final List<String> testVmDisabledMethods;

   @Autowired
   protected VcConnector vcConnector;
   @Autowired
   protected RuntimeConfig runtimeConfig;
   @Autowired
   protected SimpleContext ctx;

   /**
    * Splits the configured list on commas and trims each entry, e.g. "destroy, clone" gives
    * ["destroy", "clone"].
    */
   public FailoverAuthManagerUtils(
         @Value(DISABLED_METHODS_PROPERTY) String disabledMethods) {

      this.testVmDisabledMethods = Arrays
            .stream(disabledMethods.split(","))
            .map(String::trim)
            .collect(Collectors.toList());
   }

   private static final Logger log = LoggerFactory.getLogger(FailoverAuthManagerUtils.class);

   /**
    * Re-enables only the methods that have at least one disable source equal to this instance's
    * source id, so methods disabled by other sources stay disabled.
    */
   public void enableTestVmMethods(ManagedObjectReference vmRef, UUID managerId, String vcId) {
      try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(managerId, vcId)) {
         AuthorizationManager authorizationManager = vcConn.createStub(
               AuthorizationManager.class, vcConn.getContent().authorizationManager);
         AuthorizationManager.DisabledMethodInfo[] disabledMethods = authorizationManager.queryDisabledMethods(vmRef);
         MethodName[] methodNames = Arrays.stream(disabledMethods)
               .filter(m -> Arrays.stream(m.sources)
                     .anyMatch(s -> s.sourceId.equals(getSourceId()))
               )
               .map(m -> m.getMethod())
               .toArray(MethodName[]::new);

         // Skips the enable call when this instance has nothing disabled on the VM.
         if (methodNames.length > 0) {
            authorizationManager.enableMethods(new ManagedObjectReference[]{vmRef}, methodNames, getSourceId());
         }
      } catch (ManagedObjectNotFound monf) {
         log.warn("The VM {} in VC {} is not found.", vmRef.getValue(), vcId, monf);
      } catch (Exception e) {
         log.error("Could not enable vm {} methods", vmRef.getValue(), e);
         throw new FailedToEnableVirtualMachineMethods(testVmDisabledMethods);
      }
   }

   /**
    * Re-enables only the first disabled entry named consolidateDisks, passing a null source id,
    * with no check of who disabled it.
    */
   public void enableDiskConsolidation(ManagedObjectReference vmRef, UUID managerId, String vcId) {
      try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(managerId, vcId)) {
         AuthorizationManager authorizationManager = vcConn.createStub(
               AuthorizationManager.class, vcConn.getContent().authorizationManager);
         AuthorizationManager.DisabledMethodInfo[] disabledMethods = authorizationManager.queryDisabledMethods(vmRef);
         Optional<AuthorizationManager.DisabledMethodInfo> consolidateDisksMethod = Arrays
               .stream(disabledMethods)
               .filter(m -> CONSOLIDATE_DISKS_METHOD.equals(m.getMethod().getName()))
               .findFirst();

         consolidateDisksMethod.ifPresent(m -> authorizationManager.enableMethods(
               new ManagedObjectReference[]{vmRef},
               new MethodName[] {m.method},
               null));
      } catch (ManagedObjectNotFound monf) {
         log.warn("The VM {} in VC {} is not found.", vmRef.getValue(), vcId, monf);
      } catch (Exception e) {
         log.error("Could not enable vm {} method consolidateDisks", vmRef.getValue(), e);
         throw new FailedToEnableVirtualMachineMethods(CONSOLIDATE_DISKS_METHOD);
      }
   }

   /**
    * Disables the configured methods under this instance's source id, using a regular connection
    * rather than a monitoring one. Any failure is rethrown as
    * FailedToDisableVirtualMachineMethods.
    */
   public void disableTestVmMethods(ManagedObjectReference vmRef, String vcId) {
      try (VcConnection vcConn = vcConnector.acquire(vcId)) {
         AuthorizationManager authorizationManager = vcConn.createStub(
               AuthorizationManager.class, vcConn.getContent().authorizationManager);
         AuthorizationManager.DisabledMethodInfo[] alreadyDisabledMethods = authorizationManager.queryDisabledMethods(vmRef);
         Set<String> disabledMethods = Arrays.stream(alreadyDisabledMethods)
               .map(m -> m.method.getName())
               .collect(Collectors.toSet());
         // Names already disabled by any source are left out, so repeated calls send only the
         // missing methods. An empty result skips the remote call.
         AuthorizationManager.DisabledMethodRequest[] requests = toDisableMethodRequests(testVmDisabledMethods, disabledMethods);
         if (requests.length > 0) {
            authorizationManager.disableMethods(new ManagedObjectReference[]{vmRef}, requests, getSourceId(), false);
         }

      } catch (Exception e) {
         log.warn("Could not disable vm {} methods", vmRef.getValue(), e);
         throw new FailedToDisableVirtualMachineMethods(testVmDisabledMethods);
      }
   }

   /**
    * Drops names already in alreadyDisabledMethods, looks up each remaining name on the
    * VirtualMachine managed-object type and wraps its method name in a request that carries
    * DISABLE_REASON.
    */
   private AuthorizationManager.DisabledMethodRequest[] toDisableMethodRequests(List<String> methods, Set<String> alreadyDisabledMethods) {

      ManagedObjectType vmMoType = getVmMoType();
      return methods.stream()
            .filter(m -> !alreadyDisabledMethods.contains(m))
            .map(m -> vmMoType.getMethod(m))
            .map(m -> m.getMethodName())
            .map(m -> new AuthorizationManager.DisabledMethodRequest(m, DISABLE_REASON))
            .collect(Collectors.toList())
            .toArray(new AuthorizationManager.DisabledMethodRequest[0]);
   }

   /**
    * Gets VirtualMachine's VMODL type from the shared context's type map and casts it to a
    * managed-object type for method lookup.
    */
   private ManagedObjectType getVmMoType() {
      VmodlTypeMap typeMap = ctx.getVmodlContext().getVmodlTypeMap();
      VmodlType vmodlType = typeMap.getVmodlType(VirtualMachine.class);
      return (ManagedObjectType) vmodlType;
   }

   /**
    * Both the enable and disable paths use this id, so enableTestVmMethods matches exactly the
    * entries that disableTestVmMethods created from this same instance UUID.
    */
   private String getSourceId() {
      return "H4-" + runtimeConfig.instanceUuid();
   }
}
