// Stand-in helper: the local replication server's operations (replication groups, their virtual machines and disks, enabled hosts).
package com.vmware.vlsi.sim;

import com.vmware.vim.binding.hbr.replica.DiskSpec;
import com.vmware.vim.binding.hbr.replica.GroupInstanceDataEx;
import com.vmware.vim.binding.hbr.replica.GroupSpec;
import com.vmware.vim.binding.hbr.replica.HostSpec;
import com.vmware.vim.binding.hbr.replica.ReplicationConfig;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.TaskInfo;
import com.vmware.vim.binding.hbr.replica.VirtualMachineSpec;
import com.vmware.vim.binding.hbr.replica.fault.InstanceNotFound;
import com.vmware.vim.binding.hbr.replica.fault.InvalidGroupSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

final class HbrOps {
   private HbrOps() {
   }

   static ManagedObjectReference task(World w, String operation, Supplier<Object> work) {
      Mo t = w.create("HbrReplicaTask", "hbrtask");
      TaskInfo info = new TaskInfo();
      info.key = t.id;
      info.task = t.ref();
      info.operation = operation;
      try {
         info.result = work.get();
         info.state = TaskInfo.State.success;
         info.progress = 100;
      } catch (MethodFault f) {
         info.state = TaskInfo.State.error;
         info.error = f;
      }
      t.set("info", info);
      return t.ref();
   }

   private static Mo group(World w, GroupSpec spec) {
      if (spec.id == null || spec.vms == null || spec.vms.length == 0) {
         InvalidGroupSpec f = new InvalidGroupSpec();
         f.reason = InvalidGroupSpec.Reason.invalidVmSpec;
         throw f;
      }
      Mo g = w.add("HbrReplicaReplicationGroup", spec.id);
      g.set("id", spec.id);
      ReplicationConfig rc = new ReplicationConfig();
      rc.rpo = spec.rpo;
      g.set("repConfig", rc);
      List<ManagedObjectReference> vms = new ArrayList<>();
      for (VirtualMachineSpec vmSpec : spec.vms) {
         Mo vm = w.add("HbrReplicaVirtualMachine", vmSpec.virtualMachineIdent.id);
         vm.set("virtualMachineIdent", vmSpec.virtualMachineIdent);
         vm.set("group", g.ref());
         List<ManagedObjectReference> disks = new ArrayList<>();
         for (DiskSpec d : vmSpec.replicatedDisks == null ? new DiskSpec[0] : vmSpec.replicatedDisks) {
            disks.add(disk(w, vm, d).ref());
         }
         vm.set("disks", disks.toArray(new ManagedObjectReference[0]));
         vms.add(vm.ref());
      }
      g.set("vms", vms.toArray(new ManagedObjectReference[0]));
      g.set("instances", new GroupInstanceDataEx[0]);
      g.set("state", "idle");
      g.set("currentRpoViolation", 0);
      return g;
   }

   private static Mo disk(World w, Mo vm, DiskSpec d) {
      Mo disk = w.add("HbrReplicaDisk", d.diskIdent.id);
      disk.set("diskIdent", d.diskIdent);
      disk.set("unconfigured", Boolean.TRUE.equals(d.unconfigured));
      disk.set("vm", vm.ref());
      return disk;
   }

   private static void removeGroup(World w, Mo g) {
      for (ManagedObjectReference vm : Sim.refs(g.raw("vms"))) {
         Mo v = w.find(vm);
         if (v != null) {
            Sim.refs(v.raw("disks")).forEach(d -> {
               if (w.find(d) != null) {
                  w.remove(w.find(d));
               }
            });
            w.remove(v);
         }
      }
      w.remove(g);
   }

   private static GroupInstanceDataEx instance(World w, Mo g, String id) {
      return Arrays.stream(instances(w, g)).filter(i -> i.key.equals(id)).findFirst()
            .orElseThrow(() -> {
               InstanceNotFound f = new InstanceNotFound();
               f.instanceId = id;
               return f;
            });
   }

   private static GroupInstanceDataEx[] instances(World w, Mo g) {
      GroupInstanceDataEx[] found = Sim.<GroupInstanceDataEx[]>prop(w, g, "instances", GroupInstanceDataEx[].class);
      return found == null ? new GroupInstanceDataEx[0] : found;
   }

   static void init() {
      Ops.op("HbrReplicaSessionManager.getReplicationManager", (w, mo, a) -> new ManagedObjectReference("HbrReplicaReplicationManager", "HbrServer"));
      Ops.op("HbrReplicaReplicationManager.createReplicationGroup", (w, mo, a) -> task(w, "createReplicationGroup", () -> group(w, (GroupSpec) a[0]).ref()));
      Ops.op("HbrReplicaReplicationManager.loadReplicationGroup", (w, mo, a) -> task(w, "loadReplicationGroup", () -> group(w, (GroupSpec) a[0]).ref()));
      Ops.prop("HbrReplicaReplicationGroup.latestInstance", (w, mo) -> {
         GroupInstanceDataEx[] all = instances(w, mo);
         return all.length == 0 ? null : all[all.length - 1];
      });
      Ops.prop("HbrReplicaReplicationManager.recentTasks", (w, mo) -> Sim.refArray(w.ofType("HbrReplicaTask")));
      Ops.prop("HbrReplicaReplicationManager.replicationGroups", (w, mo) -> Sim.refArray(w.ofType("HbrReplicaReplicationGroup")));
      Ops.op("HbrReplicaStorageManager.enableHostAsync", (w, mo, a) -> task(w, "enableHost", () -> {
         HostSpec spec = (HostSpec) a[0];
         Mo host = w.add("HbrReplicaHost", spec.id);
         host.set("id", spec.id);
         host.set("addresses", spec.addresses);
         host.set("accessible", true);
         return host.ref();
      }));
      Ops.prop("HbrReplicaStorageManager.enabledHostsList", (w, mo) -> Sim.refArray(w.ofType("HbrReplicaHost")));
      Ops.op("HbrReplicaHost.remove", (w, mo, a) -> {
         w.remove(mo);
         return null;
      });
      Ops.op("HbrReplicaReplicationGroup.updateRepConfig", (w, mo, a) -> mo.set("repConfig", a[0]));
      Ops.op("HbrReplicaReplicationGroup.getInstanceCount", (w, mo, a) -> instances(w, mo).length);
      Ops.op("HbrReplicaReplicationGroup.getInstancesEx", (w, mo, a) -> {
         ReplicationGroup.InstanceQueryResultEx r = new ReplicationGroup.InstanceQueryResultEx();
         r.instances = instances(w, mo);
         return r;
      });
      Ops.op("HbrReplicaReplicationGroup.getInstanceDataEx", (w, mo, a) -> instance(w, mo, (String) a[0]));
      Ops.op("HbrReplicaReplicationGroup.pinInstance", (w, mo, a) -> instance(w, mo, (String) a[0]).pinned = true);
      Ops.op("HbrReplicaReplicationGroup.unpinInstance", (w, mo, a) -> instance(w, mo, (String) a[0]).pinned = false);
      Ops.op("HbrReplicaReplicationGroup.deleteInstance", (w, mo, a) -> task(w, "deleteInstance", () -> {
         instance(w, mo, (String) a[0]);
         mo.set("instances", Arrays.stream(instances(w, mo))
               .filter(i -> !i.key.equals(a[0])).toArray(GroupInstanceDataEx[]::new));
         return null;
      }));
      Ops.op("HbrReplicaReplicationGroup.pauseRpoViolationReporting", (w, mo, a) -> mo.set("rpoViolationReporting", false));
      Ops.op("HbrReplicaReplicationGroup.resumeRpoViolationReporting", (w, mo, a) -> mo.set("rpoViolationReporting", true));
      Ops.op("HbrReplicaReplicationGroup.configureArchival", (w, mo, a) -> mo.set("archival", a[0]));
      Ops.op("HbrReplicaReplicationGroup.unconfigureArchival", (w, mo, a) -> mo.set("archival", null));
      Ops.op("HbrReplicaReplicationGroup.unconfigure", (w, mo, a) -> task(w, "unconfigure", () -> {
         removeGroup(w, mo);
         return null;
      }));
      Ops.op("HbrReplicaReplicationGroup.remove", (w, mo, a) -> task(w, "remove", () -> {
         removeGroup(w, mo);
         return null;
      }));
      Ops.op("HbrReplicaVirtualMachine.addDisk", (w, mo, a) -> task(w, "addDisk", () -> {
         Mo d = disk(w, mo, (DiskSpec) a[0]);
         List<ManagedObjectReference> disks = new ArrayList<>(Sim.refs(mo.raw("disks")));
         disks.add(d.ref());
         mo.set("disks", disks.toArray(new ManagedObjectReference[0]));
         return d.ref();
      }));
      Ops.op("HbrReplicaVirtualMachine.removeDisk", (w, mo, a) -> task(w, "removeDisk", () -> {
         Mo d = w.get((ManagedObjectReference) a[0]);
         w.remove(d);
         mo.set("disks", Sim.refs(mo.raw("disks")).stream().filter(r -> !r.getValue().equals(d.id)).toArray(ManagedObjectReference[]::new));
         return null;
      }));
      Ops.op("HbrReplicaVirtualMachine.unconfigureDisk", (w, mo, a) -> task(w, "unconfigureDisk", () -> w.get((ManagedObjectReference) a[0]).set("unconfigured", true) == null ? null : null));
      Ops.op("HbrReplicaVirtualMachine.move", (w, mo, a) -> task(w, "move", () -> {
         VirtualMachineSpec spec = (VirtualMachineSpec) a[0];
         mo.set("virtualMachineIdent", spec.virtualMachineIdent);
         return null;
      }));
      Ops.op("HbrReplicaTask.cancel", (w, mo, a) -> null);
   }
}
