// Stand-in helper: the local replication server's operations (replication groups, their virtual machines and disks, enabled hosts).
package com.vmware.vlsi.sim;

import com.vmware.vim.binding.hbr.replica.ArchivalGroupSpec;
import com.vmware.vim.binding.hbr.replica.ConfigFileImage;
import com.vmware.vim.binding.hbr.replica.DiskSpec;
import com.vmware.vim.binding.hbr.replica.GroupInstanceDataEx;
import com.vmware.vim.binding.hbr.replica.GroupSpec;
import com.vmware.vim.binding.hbr.replica.HostFilePathLocation;
import com.vmware.vim.binding.hbr.replica.HostSpec;
import com.vmware.vim.binding.hbr.replica.IdentSpec;
import com.vmware.vim.binding.hbr.replica.ReplicationConfig;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.TaskInfo;
import com.vmware.vim.binding.hbr.replica.VirtualMachine;
import com.vmware.vim.binding.hbr.replica.VirtualMachineImage;
import com.vmware.vim.binding.hbr.replica.VirtualMachineInstance;
import com.vmware.vim.binding.hbr.replica.VirtualMachineSpec;
import com.vmware.vim.binding.hbr.replica.fault.GroupHasImage;
import com.vmware.vim.binding.hbr.replica.fault.InstanceNotFound;
import com.vmware.vim.binding.hbr.replica.fault.InvalidGroupSpec;
import com.vmware.vim.binding.hbr.replica.fault.InvalidImageState;
import com.vmware.vim.binding.hbr.replica.fault.InvalidState;
import com.vmware.vim.binding.hbr.replica.fault.NoInstances;
import com.vmware.vim.binding.hbr.replica.fault.StorageNotFound;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.function.Supplier;

final class HbrOps {
   // Managed object id of a replication group: this prefix and the group's id.
   private static final String GROUP_PREFIX = "Hbr.Replica.Group.";
   private HbrOps() {
   }

   /**
    * The work runs at once on the caller's thread, so each task is already finished, with success
    * or error, when its reference is returned; the real server runs tasks in the background while
    * clients poll their info.
    */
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
      Mo g = w.add("HbrReplicaReplicationGroup", GROUP_PREFIX + spec.id);
      g.set("id", spec.id);
      ReplicationConfig rc = new ReplicationConfig();
      rc.rpo = spec.rpo;
      rc.policy = spec.retentionPolicy;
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
      g.set("state", "idle");
      return g;
   }

   private static Mo disk(World w, Mo vm, DiskSpec d) {
      Mo disk = w.add("HbrReplicaDisk", d.diskIdent.id);
      disk.set("diskIdent", d.diskIdent);
      disk.set("unconfigured", Boolean.TRUE.equals(d.unconfigured));
      disk.set("vm", vm.ref());
      return disk;
   }

   private static void removeGroup(World w, Mo g, boolean keepDisks) {
      if (!keepDisks) {
         Sim.vc().locked(() -> VimOps.state(Sim.vc(), "hbrInstances").remove((String) g.raw("id")));
      }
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

   // The instances the replication server of the site received for the group (HbrData: kept beside the replica disks, in the
   // site's virtualization manager state), past the ones the retention policy lets go, each with the group's disks.
   private static GroupInstanceDataEx[] instances(World w, Mo g) {
      String gid = (String) g.raw("id");
      ReplicationConfig rc = Sim.prop(w, g, "repConfig", ReplicationConfig.class);
      List<GroupInstanceDataEx> kept = Sim.vc().locked(() -> {
         List<GroupInstanceDataEx> all = VimOps.<String, List<GroupInstanceDataEx>>state(Sim.vc(), "hbrInstances").get(gid);
         if (all == null) {
            return new ArrayList<>();
         }
         if (rc != null && rc.policy != null && rc.policy.tier != null) {
            int slots = 1 + Arrays.stream(rc.policy.tier).mapToInt(t -> t.numSlots).sum();
            List<GroupInstanceDataEx> unpinned = all.stream().filter(i -> !Boolean.TRUE.equals(i.pinned)).collect(Collectors.toList());
            all.removeAll(unpinned.subList(0, Math.max(0, unpinned.size() - slots)));
         }
         return new ArrayList<>(all);
      });
      return kept.stream().map(i -> withDisks(w, g, i)).toArray(GroupInstanceDataEx[]::new);
   }

   private static GroupInstanceDataEx withDisks(World w, Mo g, GroupInstanceDataEx stored) {
      GroupInstanceDataEx i = new GroupInstanceDataEx();
      i.key = stored.key;
      i.sequenceNumber = stored.sequenceNumber;
      i.instanceStats = stored.instanceStats;
      i.quiescedType = stored.quiescedType;
      i.pinned = stored.pinned;
      i.virtualMachines = Sim.refs(g.raw("vms")).stream().map(w::get).map(vm -> {
         VirtualMachineInstance v = new VirtualMachineInstance();
         v.virtualMachineIdent = Sim.prop(w, vm, "virtualMachineIdent", IdentSpec.class);
         v.disks = Sim.refs(vm.raw("disks")).stream().map(w::get).map(d -> {
            VirtualMachineInstance.DiskInstance di = new VirtualMachineInstance.DiskInstance();
            di.diskIdent = Sim.prop(w, d, "diskIdent", IdentSpec.class);
            di.id = di.diskIdent;
            di.baseDisk = true;
            return di;
         }).toArray(VirtualMachineInstance.DiskInstance[]::new);
         return v;
      }).toArray(VirtualMachineInstance[]::new);
      return i;
   }

   // Changes the stored instance of the group (pinned flag) under the shared state's lock.
   private static Object stored(Mo g, String id, java.util.function.Consumer<GroupInstanceDataEx> change) {
      return Sim.vc().locked(() -> {
         GroupInstanceDataEx i = VimOps.<String, List<GroupInstanceDataEx>>state(Sim.vc(), "hbrInstances")
               .getOrDefault((String) g.raw("id"), List.of()).stream().filter(x -> x.key.equals(id)).findFirst()
               .orElseThrow(() -> {
                  InstanceNotFound f = new InstanceNotFound();
                  f.instanceId = id;
                  return f;
               });
         change.accept(i);
         return null;
      });
   }

   // An image of an instance at the location asked for: the virtual machine's configuration file (its hardware as the host
   // sent it, the disks backed by the replica disks) and nvram file are written there on the datastore.
   private static Mo image(World w, Mo g, String instanceId, IdentSpec[] idents, boolean copyDisks) {
      if (g.raw("activeImage") != null) {
         throw new GroupHasImage();
      }
      GroupInstanceDataEx[] all = instances(w, g);
      if (all.length == 0) {
         throw new NoInstances();
      }
      GroupInstanceDataEx instance = instanceId == null ? all[all.length - 1] : instance(w, g, instanceId);
      HostFilePathLocation at = (HostFilePathLocation) idents[0].location;
      Mo vm = w.get(Sim.refs(g.raw("vms")).get(0));
      List<Mo> disks = Sim.refs(vm.raw("disks")).stream().map(w::get).collect(Collectors.toList());
      Mo image = w.create("HbrReplicaGroupImage", "image");
      String name = (String) g.raw("id");
      List<String> files = new ArrayList<>();
      List<VirtualMachineImage.Disk> imageDisks = new ArrayList<>();
      Sim.vc().locked(() -> {
         World vc = Sim.vc();
         String text = VimOps.<String, String>state(vc, "hbrConfigs").get(instance.key);
         ConfigInfo config = text == null ? new ConfigInfo() : VimOps.fromText(text, ConfigInfo.class);
         Map<Integer, String> diskIds = new HashMap<>();
         if (config.repConfig != null && config.repConfig.disk != null) {
            Arrays.stream(config.repConfig.disk).forEach(d -> diskIds.put(d.key, d.diskReplicationId));
         }
         if (config.hardware != null && config.hardware.device != null) {
            List<VirtualDevice> devices = new ArrayList<>();
            for (VirtualDevice d : config.hardware.device) {
               if (!(d instanceof VirtualDisk)) {
                  devices.add(d);
                  continue;
               }
               Mo disk = disks.stream().filter(x -> x.id.equals(diskIds.get(d.key))).findFirst().orElse(null);
               if (disk != null && !Boolean.TRUE.equals(disk.raw("unconfigured"))) {
                  IdentSpec ident = Sim.prop(w, disk, "diskIdent", IdentSpec.class);
                  HostFilePathLocation loc = (HostFilePathLocation) ident.location;
                  if (copyDisks) {
                     // an exported image has its own copy of each disk at its location
                     String file = at.hostPathname + "/" + loc.hostPathname.substring(loc.hostPathname.lastIndexOf('/') + 1);
                     loc = new HostFilePathLocation(at.hostDatastoreUUID, file);
                     ident = new IdentSpec(ident.id, loc);
                     files.add("[" + datastoreName(vc, loc.hostDatastoreUUID) + "] " + file);
                     VimOps.<String, String>state(vc, "files").put(files.get(files.size() - 1), UUID.randomUUID().toString());
                  }
                  // the disk's backing is its replica disk, with the uuid that disk has, no change tracking yet
                  VirtualDisk.FlatVer2BackingInfo backing = d.backing instanceof VirtualDisk.FlatVer2BackingInfo
                        ? (VirtualDisk.FlatVer2BackingInfo) d.backing : new VirtualDisk.FlatVer2BackingInfo();
                  backing.fileName = "[" + datastoreName(vc, loc.hostDatastoreUUID) + "] " + loc.hostPathname;
                  // the disk manager's uuid ("60 00 c2 ..."), as a backing carries it ("6000c2..-....")
                  String hex = VimOps.<String, String>state(vc, "files").getOrDefault(backing.fileName, "").replaceAll("[ -]", "");
                  if (hex.matches("[0-9a-fA-F]{32}")) {
                     backing.uuid = hex.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5").toLowerCase();
                  }
                  backing.changeId = null;
                  d.backing = backing;
                  devices.add(d);
                  VirtualMachineImage.Disk id = new VirtualMachineImage.Disk();
                  id.diskIdent = ident;
                  id.key = d.key;
                  imageDisks.add(id);
               }
            }
            config.hardware.device = devices.toArray(new VirtualDevice[0]);
         }
         String folder = "[" + datastoreName(vc, at.hostDatastoreUUID) + "] " + at.hostPathname + "/";
         files.add(folder + name + ".vmx");
         files.add(folder + name + ".nvram");
         VimOps.<String, String>state(vc, "files").put(folder + name + ".vmx", Sim.JSON.valueToTree(config).toString());
         VimOps.<String, String>state(vc, "files").put(folder + name + ".nvram", "nvram");
         return null;
      });
      VirtualMachineImage vmImage = new VirtualMachineImage();
      vmImage.virtualMachineIdent = idents[0];
      vmImage.configFiles = new ConfigFileImage[] { configFile("config", name + ".vmx"), configFile("nvram", name + ".nvram") };
      vmImage.disks = imageDisks.toArray(new VirtualMachineImage.Disk[0]);
      image.set("instanceId", instance.key);
      image.set("virtualMachines", new VirtualMachineImage[] { vmImage });
      image.set("files", files.toArray(new String[0]));
      image.set("group", g.ref());
      return image;
   }

   private static ConfigFileImage configFile(String type, String name) {
      ConfigFileImage f = new ConfigFileImage();
      f.type = type;
      f.baseFileName = name;
      return f;
   }

   private static String datastoreName(World vc, String uuid) {
      return vc.ofType("Datastore").stream()
            .filter(d -> Sim.<com.vmware.vim.binding.vim.Datastore.Summary>prop(vc, d, "summary", com.vmware.vim.binding.vim.Datastore.Summary.class).url.contains(uuid)).map(Mo::name)
            .findFirst().orElseThrow(() -> new StorageNotFound());
   }

   private static Object removeImage(World w, Mo g, ManagedObjectReference imageRef, boolean keepFiles) {
      Mo image = w.get(imageRef);
      if (!imageRef.equals(g.raw("activeImage"))) {
         throw new InvalidImageState();
      }
      if (!keepFiles) {
         Sim.vc().locked(() -> {
            Arrays.stream((String[]) image.raw("files")).forEach(f -> VimOps.state(Sim.vc(), "files").remove(f));
            return null;
         });
      }
      g.set("activeImage", null);
      w.remove(image);
      return null;
   }

   private static VirtualMachine.DrmInfo drmInfo(Long spaceRequirement) {
      if (spaceRequirement == null) {
         return null;
      }
      VirtualMachine.DrmInfo info = new VirtualMachine.DrmInfo();
      info.spaceRequirement = spaceRequirement;
      return info;
   }

   static void init() {
      Ops.op("HbrReplicaSessionManager.getReplicationManager", (w, mo, a) -> new ManagedObjectReference("HbrReplicaReplicationManager", "HbrServer"));
      Ops.op("HbrReplicaReplicationManager.createReplicationGroup", (w, mo, a) -> task(w, "createReplicationGroup", () -> group(w, (GroupSpec) a[0]).ref()));
      Ops.op("HbrReplicaReplicationManager.loadReplicationGroup", (w, mo, a) -> task(w, "loadReplicationGroup", () -> group(w, (GroupSpec) a[0]).ref()));
      Ops.prop("HbrReplicaReplicationGroup.latestInstance", (w, mo) -> {
         GroupInstanceDataEx[] all = instances(w, mo);
         return all.length == 0 ? null : all[all.length - 1];
      });
      // The minutes by which the latest instance is older than the group's RPO, while violations are reported
      Ops.prop("HbrReplicaReplicationGroup.currentRpoViolation", (w, mo) -> {
         GroupInstanceDataEx[] all = instances(w, mo);
         ReplicationConfig rc = Sim.prop(w, mo, "repConfig", ReplicationConfig.class);
         if (all.length == 0 || Boolean.FALSE.equals(mo.raw("rpoViolationReporting"))) {
            return 0;
         }
         long age = java.time.Duration.between(java.time.LocalDateTime.parse(all[all.length - 1].instanceStats.timestamp,
               java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'")), java.time.LocalDateTime.now(java.time.ZoneOffset.UTC)).toMinutes();
         return (int) Math.max(0, age - rc.rpo);
      });
      // The space the server holds for a replicated virtual machine: the data of the instances it keeps, and for each disk
      // the capacity the latest instance's configuration gives it; none before the first instance
      Ops.prop("HbrReplicaVirtualMachine.drmInfo", (w, mo) -> drmInfo(Arrays.stream(instances(w, w.get(Sim.prop(w, mo, "group", ManagedObjectReference.class))))
            .map(i -> i.instanceStats.transferBytes).reduce(Long::sum).orElse(null)));
      Ops.prop("HbrReplicaDisk.drmInfo", (w, mo) -> {
         GroupInstanceDataEx[] all = instances(w, w.get(Sim.prop(w, w.get(Sim.prop(w, mo, "vm", ManagedObjectReference.class)), "group", ManagedObjectReference.class)));
         String text = all.length == 0 ? null : Sim.vc().locked(() -> VimOps.<String, String>state(Sim.vc(), "hbrConfigs").get(all[all.length - 1].key));
         ConfigInfo config = text == null ? new ConfigInfo() : VimOps.fromText(text, ConfigInfo.class);
         if (config.repConfig == null || config.repConfig.disk == null || config.hardware == null || config.hardware.device == null) {
            return null;
         }
         List<Integer> keys = Arrays.stream(config.repConfig.disk).filter(d -> mo.id.equals(d.diskReplicationId)).map(d -> d.key).collect(Collectors.toList());
         return drmInfo(Arrays.stream(config.hardware.device).filter(d -> d instanceof VirtualDisk && keys.contains(d.key))
               .map(d -> ((VirtualDisk) d).capacityInKB * 1024L).findFirst().orElse(null));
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
      Ops.op("HbrReplicaReplicationGroup.pinInstance", (w, mo, a) -> stored(mo, (String) a[0], i -> i.pinned = true));
      Ops.op("HbrReplicaReplicationGroup.unpinInstance", (w, mo, a) -> stored(mo, (String) a[0], i -> i.pinned = false));
      Ops.op("HbrReplicaReplicationGroup.deleteInstance", (w, mo, a) -> task(w, "deleteInstance", () -> {
         instance(w, mo, (String) a[0]);
         return Sim.vc().locked(() -> VimOps.<String, List<GroupInstanceDataEx>>state(Sim.vc(), "hbrInstances")
               .get((String) mo.raw("id")).removeIf(i -> i.key.equals(a[0])));
      }));
      Ops.op("HbrReplicaReplicationGroup.createFailoverImage", (w, mo, a) -> task(w, "createFailoverImage",
            () -> mo.set("activeImage", image(w, mo, (String) a[0], (IdentSpec[]) a[2], false).ref()).raw("activeImage")));
      Ops.op("HbrReplicaReplicationGroup.createTestBubbleImage", (w, mo, a) -> task(w, "createTestBubbleImage",
            () -> mo.set("activeImage", image(w, mo, (String) a[0], (IdentSpec[]) a[2], false).ref()).raw("activeImage")));
      // an export leaves the files of the image at its location and the group without image
      Ops.op("HbrReplicaReplicationGroup.exportInstance", (w, mo, a) -> task(w, "exportInstance", () -> {
         Mo image = image(w, mo, (String) a[0], (IdentSpec[]) a[2], true);
         mo.set("activeImage", image.ref());
         VirtualMachineImage[] result = Sim.prop(w, image, "virtualMachines", VirtualMachineImage[].class);
         removeImage(w, mo, image.ref(), true);
         return result;
      }));
      // a committed image is the recovered virtual machine's: its files stay, the group ends with its image
      Ops.op("HbrReplicaReplicationGroup.commitToImage", (w, mo, a) -> task(w, "commitToImage",
            () -> removeImage(w, mo, (ManagedObjectReference) a[0], true)));
      Ops.op("HbrReplicaReplicationGroup.revertImage", (w, mo, a) -> task(w, "revertImage",
            () -> removeImage(w, mo, (ManagedObjectReference) a[0], false)));
      // the archive group (configured by configureArchival) keeps a copy of the instance, named with the suffix "-archived"
      Ops.op("HbrReplicaReplicationGroup.archiveInstance", (w, mo, a) -> task(w, "archiveInstance", () -> {
         ArchivalGroupSpec archival = Sim.prop(w, mo, "archival", ArchivalGroupSpec.class);
         if (archival == null) {
            InvalidState f = new InvalidState();
            throw f;
         }
         GroupInstanceDataEx i = instance(w, mo, (String) a[0]);
         GroupInstanceDataEx copy = new GroupInstanceDataEx();
         copy.key = i.key + "-archived";
         copy.sequenceNumber = i.sequenceNumber;
         copy.instanceStats = i.instanceStats;
         copy.quiescedType = i.quiescedType;
         copy.pinned = false;
         return Sim.vc().locked(() -> {
            World vc = Sim.vc();
            VimOps.<String, List<GroupInstanceDataEx>>state(vc, "hbrInstances")
                  .computeIfAbsent(archival.archiveGroupId, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(copy);
            String config = VimOps.<String, String>state(vc, "hbrConfigs").get(i.key);
            if (config != null) {
               VimOps.<String, String>state(vc, "hbrConfigs").put(copy.key, config);
            }
            return copy.key;
         });
      }));
      Ops.op("HbrReplicaReplicationGroup.pauseRpoViolationReporting", (w, mo, a) -> mo.set("rpoViolationReporting", false));
      Ops.op("HbrReplicaReplicationGroup.resumeRpoViolationReporting", (w, mo, a) -> mo.set("rpoViolationReporting", true));
      Ops.op("HbrReplicaReplicationGroup.configureArchival", (w, mo, a) -> mo.set("archival", a[0]));
      Ops.op("HbrReplicaReplicationGroup.unconfigureArchival", (w, mo, a) -> mo.set("archival", null));
      Ops.op("HbrReplicaReplicationGroup.unconfigure", (w, mo, a) -> task(w, "unconfigure", () -> {
         removeGroup(w, mo, true);
         return null;
      }));
      Ops.op("HbrReplicaReplicationGroup.remove", (w, mo, a) -> task(w, "remove", () -> {
         removeGroup(w, mo, (Boolean) a[0]);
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
         // each disk the spec names moves to its new location, its file with it
         for (DiskSpec d : spec.replicatedDisks == null ? new DiskSpec[0] : spec.replicatedDisks) {
            Mo disk = Sim.refs(mo.raw("disks")).stream().map(w::get).filter(x -> x.id.equals(d.diskIdent.id)).findFirst().get();
            HostFilePathLocation from = (HostFilePathLocation) Sim.<IdentSpec>prop(w, disk, "diskIdent", IdentSpec.class).location;
            HostFilePathLocation to = (HostFilePathLocation) d.diskIdent.location;
            Sim.vc().locked(() -> {
               String file = "[" + datastoreName(Sim.vc(), from.hostDatastoreUUID) + "] " + from.hostPathname;
               String moved = "[" + datastoreName(Sim.vc(), to.hostDatastoreUUID) + "] " + to.hostPathname;
               Arrays.asList("files", "diskTypes").stream().map(m -> VimOps.<String, String>state(Sim.vc(), m))
                     .filter(m -> m.containsKey(file)).forEach(m -> m.put(moved, m.remove(file)));
               return null;
            });
            disk.set("diskIdent", d.diskIdent);
         }
         return null;
      }));
      // Cancel does nothing here, since every task has already finished by the time a client holds
      // its reference.
      Ops.op("HbrReplicaTask.cancel", (w, mo, a) -> null);
   }
}
