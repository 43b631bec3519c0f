/*
 * Fetches from hbrsrv, in one property-collector query, the status of a set of replication groups
 * together with their VMs and disks, and returns a ReplicationGroupInfo per replicationId.
 * initialize builds the property specs and the group-to-vms-to-disks traversal once.
 * mkGroupsFilterSpec roots that traversal at each replication's group moref. doPoll reads the
 * result page by page and turns each returned object into a group, VM or disk record by its type.
 * linkEntities then attaches disks to VMs and VMs to groups by key. Failures while talking to
 * hbrsrv yield an empty map instead of an exception.
 */
package com.vmware.h4.replicator.monitoring.hbr;

import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.util.HbrConnector;
import com.vmware.h4.replicator.util.HbrUtil;
import com.vmware.h4.replicator.vc.monitoring.EntityInfo.EntityKey;
import com.vmware.vim.binding.hbr.replica.Disk;
import com.vmware.vim.binding.hbr.replica.GroupInstanceData;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.ReplicationManager;
import com.vmware.vim.binding.hbr.replica.VirtualMachine;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.InvalidProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveOptions;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vim.vmomi.core.types.impl.VmodlTypeImpl;
import com.vmware.vlsi.client.SimpleContext;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.util.MoRef;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HbrGroupCollector {
   private static final Logger log = LoggerFactory.getLogger(HbrGroupCollector.class);

   /**
    * These paths are requested from hbrsrv, and the same strings are matched in the switch
    * statements of the to* converters. A path added to one of the arrays below needs a matching
    * case there, or its value is only logged as unhandled.
    */
   private static final String STATE_PROPERTY_NAME                = "state";
   private static final String CURRENT_RPO_VIOLATION_PROPERTY_NAME = "currentRpoViolation";
   private static final String LATEST_INSTANCE_PROPERTY_NAME      = "latestInstance";
   private static final String LAST_GROUP_ERROR_PROPERTY_NAME     = "lastGroupError";
   private static final String VMS_PROPERTY_NAME                  = "vms";
   private static final String DISKS_PROPERTY_NAME                = "disks";
   private static final String SPACE_REQ_PROPERTY_NAME            = "drmInfo.spaceRequirement";
   private static final String DISK_IDENT_PROPERTY_NAME           = "diskIdent.id";
   private static final String UNCONFIGURED_PROPERTY_NAME         = "unconfigured";

   private static final String[] groupProperties = new String[] {
         STATE_PROPERTY_NAME,
         CURRENT_RPO_VIOLATION_PROPERTY_NAME,
         LATEST_INSTANCE_PROPERTY_NAME,
         LAST_GROUP_ERROR_PROPERTY_NAME,
         VMS_PROPERTY_NAME };
   private static final String[] vmProperties = new String[] {
         DISKS_PROPERTY_NAME, SPACE_REQ_PROPERTY_NAME };
   private static final String[] diskProperties = new String[] {
         SPACE_REQ_PROPERTY_NAME, DISK_IDENT_PROPERTY_NAME, UNCONFIGURED_PROPERTY_NAME };

   @Autowired
   protected HbrUtil hbrUtil;
   @Autowired
   protected SimpleContext vlsiContext;
   @Autowired
   protected DestinationReplicationRepo destinationReplicationRepo;
   @Autowired
   protected HbrConnector               hbrConnector;

   /**
    * Set once by initialize and read on every poll. mkGroupsFilterSpec and doPoll depend on
    * initialize having run first.
    */
   protected TypeNameImpl                     replicationGroupTypeName;
   protected TypeNameImpl                     vmTypeName;
   protected TypeNameImpl                     diskTypeName;
   protected PropertySpec                     groupPropertySpec;
   protected PropertySpec                     vmPropertySpec;
   protected PropertySpec                     diskPropertySpec;
   protected TraversalSpec                    groupTraversalSpec;

   /**
    * Builds filter specs for exactly these replications and runs the query. Replications hbrsrv
    * does not report are absent from the returned map.
    */
   public Map<String, ReplicationGroupInfo> pollGroups(Collection<DestinationReplicationInfo> replications) {
      return doPoll(replications, mkGroupsFilterSpec(replications));
   }

   protected Map<String, ReplicationGroupInfo> doPoll(
         Collection<DestinationReplicationInfo> replications,
         FilterSpec[] filterSpecs
   ) {
      if (log.isTraceEnabled()) {
         log.trace("Polling for property collector updates of {} with filter spec {}",
               replications.stream().map(r -> r.replicationId).collect(Collectors.toList()),
                     Arrays.toString(filterSpecs));
      }
      // Keys each replication by its hbr group moref value so returned objects can be mapped back
      // to it. Two replications with the same group value make toMap throw IllegalStateException.
      // That happens before the try, so it reaches the caller.
      Map<String, DestinationReplicationInfo> replicationsMap =
            replications.stream().collect(Collectors.toMap(
                  r -> hbrUtil.groupMoValue(r.replicationId), Function.identity()));
      // try-with-resources closes the acquired connection on every path out, normal return or
      // caught exception.
      try (VlsiConnection hbrConn = hbrConnector.acquire()) {
         ReplicationManager mgr = hbrConn.createStub(ReplicationManager.class, "HbrServer");
         PropertyCollector pc = hbrConn.createStub(PropertyCollector.class, mgr.getPropertyCollector());
         try {
            RetrieveResult result = null;
            // Query only when there are groups to retrieve
            if (filterSpecs[0].getObjectSet().length != 0) {
               result = pc.retrievePropertiesEx(filterSpecs, new RetrieveOptions());
            }
            // Starts with every requested group value and removes each one that is returned.
            // Whatever remains was not reported by hbrsrv.
            Set<String> groupsUnknownToHbr = new HashSet<>(replicationsMap.keySet());
            // Cache the collected data to link it later.
            Map<String, ReplicationGroupInfo> collectedGroups = new HashMap<>();
            Set<HbrVmInfo> hbrVms = new HashSet<>();
            Set<HbrDiskInfo> hbrDisks = new HashSet<>();
            // The first page comes from retrievePropertiesEx and later pages from
            // continueRetrievePropertiesEx with the previous token. The loop stops on no result,
            // an empty page, or a null token.
            for ( ; result != null && result.getObjects().length > 0; result = pc.continueRetrievePropertiesEx(result.token)) {
               log.trace("Received property collector data {}", (Object) result.getObjects());
               for (ObjectContent objContent : result.getObjects()) {
                  // Missing objects are reported without properties; a missing group stays unknown.
                  if (objContent.getPropSet() == null) {
                     continue;
                  }
                  // Objects are told apart by their wsdl type name. VMs and disks are gathered
                  // without knowing their group and are attached later in linkEntities.
                  if (replicationGroupTypeName.getWsdlName().equals(objContent.getObj().getType())) {
                     DestinationReplicationInfo replication = replicationsMap.get(
                           objContent.getObj().getValue());
                     groupsUnknownToHbr.remove(objContent.getObj().getValue());
                     // A returned group value that no requested replication maps to is only logged
                     // and contributes nothing.
                     if (replication == null) {
                        log.warn("Unknown replication {}", objContent.getObj().getValue());
                     } else {
                        collectedGroups.put(replication.replicationId,
                              toReplicationGroupInfo(hbrConn.getSettings(), objContent));
                     }
                  } else if (vmTypeName.getWsdlName().equals(objContent.getObj().getType())) {
                     hbrVms.add(toHbrVmInfo(hbrConn.getSettings(), objContent));
                  } else if (diskTypeName.getWsdlName().equals(objContent.getObj().getType())) {
                     hbrDisks.add(toHbrDiskInfo(hbrConn.getSettings(), objContent));
                  }
               }
               if (result.token == null) {
                  break;
               }
            }
            if (!groupsUnknownToHbr.isEmpty()) {
               log.warn("The following replications in our internal state are unknown to hbrsrv: {}",
                     groupsUnknownToHbr);
            }
            return Collections.unmodifiableMap(linkEntities(collectedGroups, hbrVms, hbrDisks));
         } catch (InvalidProperty invalidProperty) {
            throw new RuntimeException(invalidProperty);
         }
      } catch (Exception e) {
         log.warn("Unable to poll hbrsrv groups (will retry later)", e);
         return Collections.emptyMap();
      }
   }

   /**
    * Replaces placeholder references with retrieved records, matching by keys built from the same
    * connection settings and moref. Each VM's placeholder disks are swapped for the disk records
    * with equal keys, and each group's placeholder VM for the VM record with the same key. A key
    * with nothing retrieved looks up null. Example: group G pointing at V1, and V1 pointing at D1
    * and D2, all retrieved, gives G carrying V1 with the full D1 and D2 records.
    */
   protected Map<String, ReplicationGroupInfo> linkEntities(
         Map<String, ReplicationGroupInfo> groups,
         Set<HbrVmInfo> vms,
         Set<HbrDiskInfo> disks
   ) {
      // toMap throws IllegalStateException if two disk records share a key.
      Map<EntityKey, HbrDiskInfo> disksByKey = disks.stream().collect(Collectors.toMap(d -> d.getKey(), Function.identity()));
      Map<EntityKey, HbrVmInfo> updatedVms = vms.stream()
            .map(vm -> vm.withDisks(vm.disksByKey.values()
            .stream()
            .map(d -> disksByKey.get(d.getKey()))
            .collect(Collectors.toList())))
            .collect(Collectors.toMap(vm -> vm.getKey(), Function.identity()));
      return groups.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()
            .withVm(updatedVms.get(e.getValue().vm.getKey()))));
   }

   /**
    * One ObjectSpec per replication, rooted at its ReplicationGroup moref, with groupTraversalSpec
    * reaching its VMs and their disks. The three FilterSpecs share these roots, but each selects
    * properties of one type only: group, VM or disk. reportMissingObjectsInResults makes a group
    * that does not exist come back without properties rather than be left out.
    */
   protected FilterSpec[] mkGroupsFilterSpec(Collection<DestinationReplicationInfo> replications) {
      final List<ObjectSpec> objSpecList = replications.stream()
            .map(replication -> new MoRef(ReplicationGroup.class,
               hbrUtil.groupMoValue(replication.replicationId)))
            .map(groupRef -> new ObjectSpec(groupRef, false,
                  new SelectionSpec[] {groupTraversalSpec}))
            .collect(Collectors.toList());
      FilterSpec filterSpec1 = new FilterSpec();
      filterSpec1.setPropSet(new PropertySpec[] {groupPropertySpec});
      filterSpec1.setObjectSet(objSpecList.toArray(new ObjectSpec[0]));
      filterSpec1.setReportMissingObjectsInResults(true);
      FilterSpec filterSpec2 = new FilterSpec();
      filterSpec2.setPropSet(new PropertySpec[] { vmPropertySpec });
      filterSpec2.setObjectSet(objSpecList.toArray(new ObjectSpec[0]));
      filterSpec2.setReportMissingObjectsInResults(true);
      FilterSpec filterSpec3 = new FilterSpec();
      filterSpec3.setPropSet(new PropertySpec[] { diskPropertySpec });
      filterSpec3.setObjectSet(objSpecList.toArray(new ObjectSpec[0]));
      filterSpec3.setReportMissingObjectsInResults(true);
      return new FilterSpec[] { filterSpec1, filterSpec2, filterSpec3 };
   }

   protected ReplicationGroupInfo toReplicationGroupInfo(
         VlsiSettings conSettings, ObjectContent content
   ) {
      // Defaults kept when a property is not in the result: no state, rpo -1, no instance, no
      // error and no VM reference.
      String state = null;
      HbrInstanceInfo latestInstance = null;
      Exception error = null;
      Integer rpo = -1;
      ManagedObjectReference vmRef = null;
      for (DynamicProperty prop : content.getPropSet()) {
         switch (prop.getName()) {
            case STATE_PROPERTY_NAME:
               state = prop.getVal().toString();
               break;
            case CURRENT_RPO_VIOLATION_PROPERTY_NAME:
               rpo = (Integer) prop.getVal();
               break;
            case LATEST_INSTANCE_PROPERTY_NAME:
               // A null latestInstance gives no HbrInstanceInfo, and a null pinned flag is read as
               // false.
               GroupInstanceData instanceData = (GroupInstanceData) prop.getVal();
               latestInstance = instanceData == null
                     ? null
                     : new HbrInstanceInfo(instanceData.key,
                           instanceData.sequenceNumber,
                           instanceData.instanceStats.timestamp,
                           instanceData.instanceStats.transferBytes,
                           instanceData.instanceStats.transferSeconds,
                           instanceData.quiescedType,
                           instanceData.pinned != null ? instanceData.pinned : false);
               break;
            case LAST_GROUP_ERROR_PROPERTY_NAME:
               Exception exception = (Exception) prop.getVal();
               log.debug("Received an hbr error during the monitoring", exception);
               error = exception;
               break;
            case VMS_PROPERTY_NAME:
               ManagedObjectReference[] vmMorefs = (ManagedObjectReference[]) prop.getVal();
               // Only the first VM reference of the group is kept.
               vmRef = vmMorefs[0];
               break;
            default:
               log.warn("Unhandled property name: {}, value: {}, for obj: {}",
                     prop.getName(), prop.getVal(), content.getObj().getValue());
               break;
         }
      }
      // The VM here is a placeholder with only its key, no disks and space -1. linkEntities
      // replaces it with the retrieved VM.
      return new ReplicationGroupInfo(
            new EntityKey(conSettings, content.getObj()), state, rpo, latestInstance, error,
            new HbrVmInfo(new EntityKey(conSettings, vmRef), Collections.emptyList(), -1L));
   }

   /**
    * Each disk becomes a placeholder holding only its key, with a null id, space -1 and not
    * unconfigured, and is later matched to the full disk record in linkEntities. If the disks or
    * space properties are absent, the list stays empty and the space requirement stays -1.
    */
   protected HbrVmInfo toHbrVmInfo(VlsiSettings conSettings, ObjectContent content) {
      List<HbrDiskInfo> disks = Collections.emptyList();
      Long spaceReq = -1L;
      for (DynamicProperty prop : content.getPropSet()) {
         switch (prop.getName()) {
            case DISKS_PROPERTY_NAME:
               ManagedObjectReference[] diskMorefs = (ManagedObjectReference[]) prop.getVal();
               disks = Arrays.stream(diskMorefs)
                     .map(ref -> new HbrDiskInfo(
                           new EntityKey(conSettings, ref), null, -1L, false))
                     .collect(Collectors.toList());
               break;
            case SPACE_REQ_PROPERTY_NAME:
               spaceReq = (Long) prop.getVal();
               break;
            default:
               log.warn("Unhandled property name: {}, value: {}, for obj: {}",
                     prop.getName(), prop.getVal(), content.getObj().getValue());
               break;
         }
      }
      return new HbrVmInfo(new EntityKey(conSettings, content.getObj()), disks, spaceReq);
   }

   /**
    * Defaults when a property is absent: space -1, a null disk id, and not unconfigured.
    */
   protected HbrDiskInfo toHbrDiskInfo(VlsiSettings conSettings, ObjectContent content) {
      Long spaceReq = -1L;
      String id = null;
      Boolean isUnconfigured = false;
      for (DynamicProperty prop : content.getPropSet()) {
         switch (prop.getName()) {
            case SPACE_REQ_PROPERTY_NAME:
               spaceReq = (Long) prop.getVal();
               break;
            case DISK_IDENT_PROPERTY_NAME:
               id = (String) prop.getVal();
               break;
            case UNCONFIGURED_PROPERTY_NAME:
               isUnconfigured = (Boolean) prop.getVal();
               break;
            default:
               log.warn("Unhandled property name: {}, value: {}, for obj: {}",
                     prop.getName(), prop.getVal(), content.getObj().getValue());
               break;
         }
      }
      return new HbrDiskInfo(new EntityKey(conSettings, content.getObj()), id, spaceReq, isUnconfigured);
   }

   /**
    * Runs once after injection, before any poll can use these fields. Each PropertySpec sets all
    * to false, so only the listed paths are fetched. The traversal follows the group's vms path
    * and, through its select set, each VM's disks path. skip set to false on both means the VMs
    * and disks reached are themselves checked against the property specs, not only passed through.
    */
   @PostConstruct
   public void initialize() {
      replicationGroupTypeName = new TypeNameImpl(new VmodlTypeImpl(
            ReplicationGroup.class, vlsiContext.getVmodlContext()));
      groupPropertySpec = new PropertySpec();
      groupPropertySpec.setType(replicationGroupTypeName);
      groupPropertySpec.setPathSet(groupProperties);
      groupPropertySpec.setAll(false);
      groupTraversalSpec = new TraversalSpec();
      groupTraversalSpec.setPath(VMS_PROPERTY_NAME);
      groupTraversalSpec.setSkip(false);
      groupTraversalSpec.setType(replicationGroupTypeName);

      vmTypeName = new TypeNameImpl(new VmodlTypeImpl(
            VirtualMachine.class, vlsiContext.getVmodlContext()));
      vmPropertySpec = new PropertySpec();
      vmPropertySpec.setType(vmTypeName);
      vmPropertySpec.setPathSet(vmProperties);
      vmPropertySpec.setAll(false);
      TraversalSpec vmTraversalSpec = new TraversalSpec();
      vmTraversalSpec.setPath(DISKS_PROPERTY_NAME);
      vmTraversalSpec.setSkip(false);
      vmTraversalSpec.setType(vmTypeName);
      groupTraversalSpec.setSelectSet(new SelectionSpec[] { vmTraversalSpec });

      diskTypeName = new TypeNameImpl(new VmodlTypeImpl(
            Disk.class, vlsiContext.getVmodlContext()));
      diskPropertySpec = new PropertySpec();
      diskPropertySpec.setType(diskTypeName);
      diskPropertySpec.setPathSet(diskProperties);
      diskPropertySpec.setAll(false);
   }
}
