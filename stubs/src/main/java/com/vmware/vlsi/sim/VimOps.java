// Stand-in helper: the virtualization manager's operations on its in-memory inventory.
package com.vmware.vlsi.sim;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.FileAlreadyExists;
import com.vmware.vim.binding.vim.fault.FileNotFound;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.fault.ReplicationVmConfigFault;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.SnapshotInfo;
import com.vmware.vim.binding.vim.vm.SnapshotTree;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vlsi.client.pbm.PbmConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

final class VimOps {
   private VimOps() {
   }

   @SuppressWarnings("unchecked")
   static <K, V> Map<K, V> state(World w, String name) {
      return (Map<K, V>) w.state.computeIfAbsent(name, k -> new ConcurrentHashMap<K, V>());
   }

   // Runs an operation as a task of the server: the task is complete (success or error) when its reference is returned.
   static ManagedObjectReference task(World w, Mo entity, String operation, java.util.function.Supplier<Object> work) {
      Mo t = w.create("Task", "task");
      TaskInfo info = new TaskInfo();
      info.key = t.id;
      info.task = t.ref();
      info.entity = entity == null ? null : entity.ref();
      info.entityName = entity == null ? null : entity.name();
      info.operation = operation;
      info.queueTime = new GregorianCalendar();
      info.startTime = info.queueTime;
      try {
         info.result = work.get();
         info.state = TaskInfo.State.success;
         info.progress = 100;
      } catch (MethodFault f) {
         info.state = TaskInfo.State.error;
         info.error = f;
      }
      info.completeTime = new GregorianCalendar();
      t.set("info", info);
      return t.ref();
   }

   // Whether mo lies in the container: through parent links, and for virtual machines also through their resource pool.
   private static boolean under(World w, Mo mo, ManagedObjectReference container, boolean recursive) {
      List<ManagedObjectReference> todo = new ArrayList<>(Sim.refs(mo.raw("parent")));
      if (Sim.isA(mo.type, "VirtualMachine")) {
         todo.addAll(Sim.refs(mo.raw("resourcePool")));
      }
      Set<String> seen = new java.util.HashSet<>();
      while (!todo.isEmpty()) {
         ManagedObjectReference p = todo.remove(0);
         if (p.getValue().equals(container.getValue())) {
            return true;
         }
         Mo pm = w.find(p);
         if (recursive && pm != null && seen.add(pm.id)) {
            todo.addAll(Sim.refs(pm.raw("parent")));
         }
      }
      return false;
   }

   private static ManagedObjectReference parentOf(World w, Mo mo) {
      List<ManagedObjectReference> refs = Sim.refs(mo.raw("parent"));
      return refs.isEmpty() ? null : refs.get(0);
   }

   private static List<Mo> children(World w, Mo mo, String type) {
      return w.ofType(type).stream().filter(c -> mo.id.equals(id(parentOf(w, c))))
            .collect(Collectors.toList());
   }

   private static String id(ManagedObjectReference r) {
      return r == null ? null : r.getValue();
   }

   private static ConfigInfo config(World w, Mo vm) {
      ConfigInfo c = w.prop(vm, "config", ConfigInfo.class);
      if (c == null) {
         c = new ConfigInfo();
         vm.set("config", c);
      }
      if (c.hardware == null) {
         c.hardware = new VirtualHardware();
         c.hardware.device = new VirtualDevice[0];
      }
      return c;
   }

   private static RuntimeInfo runtime(World w, Mo vm) {
      RuntimeInfo r = w.prop(vm, "runtime", RuntimeInfo.class);
      if (r == null) {
         r = new RuntimeInfo();
         r.powerState = VirtualMachine.PowerState.poweredOff;
         r.connectionState = VirtualMachine.ConnectionState.connected;
         vm.set("runtime", r);
      }
      return r;
   }

   private static Object power(World w, Mo vm, VirtualMachine.PowerState to) {
      RuntimeInfo r = runtime(w, vm);
      if (r.powerState == to) {
         throw new InvalidPowerState(to, r.powerState);
      }
      r.powerState = to;
      return null;
   }

   private static void profiles(Mo vm, String key, ProfileSpec[] specs) {
      if (specs != null) {
         Arrays.stream(specs).filter(s -> s instanceof DefinedProfileSpec)
               .forEach(s -> PbmConnection.associate(key, ((DefinedProfileSpec) s).profileId));
      }
   }

   /**
    * Only the name, CPU count, cores per socket, memory, change tracking, storage profiles and
    * device list are applied in this stub; vSphere also applies the spec's other settings and, for
    * a device's file operation, creates or destroys its disk files, which are ignored here.
    */
   private static Object reconfigure(World w, Mo vm, ConfigSpec spec) {
      ConfigInfo c = config(w, vm);
      if (spec.name != null) {
         vm.set("name", spec.name);
         c.name = spec.name;
      }
      if (spec.numCPUs != null) {
         c.hardware.numCPU = spec.numCPUs;
      }
      if (spec.numCoresPerSocket != null) {
         c.hardware.numCoresPerSocket = spec.numCoresPerSocket;
      }
      if (spec.memoryMB != null) {
         c.hardware.memoryMB = spec.memoryMB.intValue();
      }
      if (spec.changeTrackingEnabled != null) {
         c.changeTrackingEnabled = spec.changeTrackingEnabled;
      }
      profiles(vm, vm.id, spec.vmProfile);
      if (spec.deviceChange != null) {
         List<VirtualDevice> devices = new ArrayList<>(Arrays.asList(c.hardware.device));
         for (VirtualDeviceSpec d : spec.deviceChange) {
            devices.removeIf(x -> x.key == d.device.key);
            if (d.operation != VirtualDeviceSpec.Operation.remove) {
               if (d.device.key < 0) {
                  d.device.key = (int) (2000 + w.next() % 100000);
               }
               // a network backing given by name is kept with its network, as the server resolves it
               if (d.device.backing instanceof VirtualEthernetCard.NetworkBackingInfo
                     && ((VirtualEthernetCard.NetworkBackingInfo) d.device.backing).network == null) {
                  VirtualEthernetCard.NetworkBackingInfo backing = (VirtualEthernetCard.NetworkBackingInfo) d.device.backing;
                  w.ofType("Network").stream().filter(n -> backing.deviceName != null && backing.deviceName.equals(n.name()))
                        .findFirst().ifPresent(n -> backing.network = n.ref());
               }
               devices.add(d.device);
               profiles(vm, vm.id + ":" + d.device.key, d.profile);
            }
         }
         c.hardware.device = devices.toArray(new VirtualDevice[0]);
      }
      return null;
   }

   static void init() {
      Collector.init();
      Ops.op("ServiceInstance.retrieveContent", (w, mo, a) -> mo.raw("content"));
      Ops.op("ServiceInstance.retrieveInternalContent", (w, mo, a) -> mo.raw("internalContent"));

      Ops.op("SessionManager.cloneSession", (w, mo, a) -> {
         String user = VimOps.<String, String>state(w, "cloneTickets").remove(String.valueOf(a[0]));
         if (user == null) {
            throw new InvalidLogin();
         }
         UserSession s = new UserSession();
         s.key = UUID.randomUUID().toString();
         int at = user.indexOf('@');
         s.userName = at < 0 ? user : user.substring(at + 1).toUpperCase() + "\\" + user.substring(0, at);
         return s;
      });

      Ops.op("ExtensionManager.findExtension", (w, mo, a) -> VimOps.<String, Extension>state(w, "extensions").get((String) a[0]));
      Ops.op("ExtensionManager.registerExtension", (w, mo, a) -> state(w, "extensions").put(((Extension) a[0]).key, a[0]));
      Ops.op("ExtensionManager.updateExtension", (w, mo, a) -> {
         if (state(w, "extensions").replace(((Extension) a[0]).key, a[0]) == null) {
            throw new NotFound("Extension " + ((Extension) a[0]).key + " is not registered");
         }
         return null;
      });
      Ops.op("ExtensionManager.unregisterExtension", (w, mo, a) -> {
         if (state(w, "extensions").remove((String) a[0]) == null) {
            throw new NotFound("Extension " + a[0] + " is not registered");
         }
         return null;
      });

      // inventory tree: children are found through their "parent" property
      Ops.prop("Folder.childEntity", (w, mo) -> Sim.refArray(children(w, mo, "ManagedEntity")));
      Ops.prop("ComputeResource.host", (w, mo) -> Sim.refArray(children(w, mo, "HostSystem")));
      Ops.prop("ResourcePool.resourcePool", (w, mo) -> Sim.refArray(children(w, mo, "ResourcePool")));
      Ops.prop("ResourcePool.vm", (w, mo) -> Sim.refArray(w.referring("resourcePool", mo.ref())));
      Ops.prop("ResourcePool.owner", (w, mo) -> {
         Mo p = mo;
         while (p != null && !Sim.isA(p.type, "ComputeResource")) {
            p = w.find(parentOf(w, p));
         }
         return p == null ? null : p.ref();
      });
      Ops.prop("Datacenter.datastore", (w, mo) -> Sim.refArray(w.ofType("Datastore").stream()
            .filter(d -> under(w, d, mo.ref(), true)).collect(Collectors.toList())));
      Ops.prop("Datastore.vm", (w, mo) -> Sim.refArray(w.referring("datastore", mo.ref())));
      Ops.prop("Network.vm", (w, mo) -> Sim.refArray(w.referring("network", mo.ref())));
      Ops.prop("HostSystem.vm", (w, mo) -> Sim.refArray(w.ofType("VirtualMachine").stream()
            .filter(v -> mo.ref().equals(runtime(w, v).host)).collect(Collectors.toList())));

      Ops.op("ViewManager.createContainerView", (w, mo, a) -> {
         Mo view = w.create("ContainerView", "session[" + UUID.randomUUID() + "]view");
         view.set("container", a[0]);
         view.set("type", Arrays.stream((TypeName[]) a[1]).map(TypeName::getName).toArray(String[]::new));
         view.set("recursive", a[2]);
         return view.ref();
      });
      Ops.prop("ContainerView.view", (w, mo) -> {
         ManagedObjectReference container = (ManagedObjectReference) mo.raw("container");
         String[] types = (String[]) mo.raw("type");
         boolean recursive = Boolean.TRUE.equals(mo.raw("recursive"));
         return Sim.refArray(w.all().stream()
               .filter(e -> types.length == 0 || Arrays.stream(types).anyMatch(t -> Sim.isA(e.type, t)))
               .filter(e -> under(w, e, container, recursive)).collect(Collectors.toList()));
      });
      Ops.op("ContainerView.destroyView", (w, mo, a) -> {
         w.remove(mo);
         return null;
      });

      // Cancelling does nothing in this stub, unlike vSphere, where a running task that can be
      // cancelled is asked to stop.
      Ops.op("Task.cancelTask", (w, mo, a) -> null);

      // virtual machines: the files are the configuration file, its nvram beside it and the disks' files
      Ops.prop("VirtualMachine.layoutEx", (w, mo) -> {
         ConfigInfo c = config(w, mo);
         List<com.vmware.vim.binding.vim.vm.FileLayoutEx.FileInfo> files = new ArrayList<>();
         java.util.function.BiConsumer<String, String> add = (name, type) -> {
            com.vmware.vim.binding.vim.vm.FileLayoutEx.FileInfo f = new com.vmware.vim.binding.vim.vm.FileLayoutEx.FileInfo();
            f.key = files.size();
            f.name = name;
            f.type = type;
            files.add(f);
         };
         if (c.files != null && c.files.vmPathName != null) {
            add.accept(c.files.vmPathName, "config");
            add.accept(c.files.vmPathName.replaceAll("\\.vmx$", ".nvram"), "nvram");
         }
         Arrays.stream(c.hardware.device).filter(d -> d.backing instanceof com.vmware.vim.binding.vim.vm.device.VirtualDevice.FileBackingInfo)
               .forEach(d -> add.accept(((com.vmware.vim.binding.vim.vm.device.VirtualDevice.FileBackingInfo) d.backing).fileName, "diskDescriptor"));
         com.vmware.vim.binding.vim.vm.FileLayoutEx layout = new com.vmware.vim.binding.vim.vm.FileLayoutEx();
         layout.file = files.toArray(new com.vmware.vim.binding.vim.vm.FileLayoutEx.FileInfo[0]);
         return layout;
      });
      // virtual machines: the summary shows the runtime state the operations change
      Ops.prop("VirtualMachine.summary", (w, mo) -> {
         com.vmware.vim.binding.vim.vm.Summary summary = Sim.convert(mo.raw("summary"), com.vmware.vim.binding.vim.vm.Summary.class);
         summary = summary == null ? new com.vmware.vim.binding.vim.vm.Summary() : summary;
         summary.runtime = runtime(w, mo);
         return summary;
      });
      Ops.op("VirtualMachine.reconfigure", (w, mo, a) -> task(w, mo, "reconfigure", () -> reconfigure(w, mo, (ConfigSpec) a[0])));
      Ops.op("VirtualMachine.powerOn", (w, mo, a) -> task(w, mo, "powerOn", () -> power(w, mo, VirtualMachine.PowerState.poweredOn)));
      Ops.op("VirtualMachine.powerOff", (w, mo, a) -> task(w, mo, "powerOff", () -> power(w, mo, VirtualMachine.PowerState.poweredOff)));
      // The guest shutdown powers the machine off at once in this stub and needs no guest tools,
      // unlike vSphere, where the call only asks the guest operating system to shut down and the
      // power state changes later.
      Ops.op("VirtualMachine.shutdownGuest", (w, mo, a) -> power(w, mo, VirtualMachine.PowerState.poweredOff));
      Ops.op("VirtualMachine.unregister", (w, mo, a) -> {
         if (runtime(w, mo).powerState != VirtualMachine.PowerState.poweredOff) {
            throw new InvalidPowerState(VirtualMachine.PowerState.poweredOff, runtime(w, mo).powerState);
         }
         w.remove(mo);
         return null;
      });
      // Reloading leaves the machine as it is in this stub, unlike vSphere, which rereads the
      // machine's state.
      Ops.op("VirtualMachine.reload", (w, mo, a) -> null);
      Ops.op("VirtualMachine.reloadFromPath", (w, mo, a) -> task(w, mo, "reloadFromPath", () -> {
         config(w, mo).files = new ConfigInfo.FileInfo();
         config(w, mo).files.vmPathName = (String) a[0];
         return null;
      }));
      // Relocating only records the target datastore and the storage profiles in this stub; the
      // spec's host, resource pool and per-disk placement are ignored and no files move, unlike
      // vSphere, which moves the machine to the given host, pool and storage.
      Ops.op("VirtualMachine.relocate", (w, mo, a) -> task(w, mo, "relocate", () -> {
         RelocateSpec spec = (RelocateSpec) a[0];
         if (spec.datastore != null) {
            mo.set("datastore", new ManagedObjectReference[] { spec.datastore });
         }
         profiles(mo, mo.id, spec.profile);
         return null;
      }));
      // The memory and quiesce arguments are ignored in this stub, unlike vSphere, which with them
      // set saves a running machine's memory or quiesces its guest before taking the snapshot.
      Ops.op("VirtualMachine.createSnapshot", (w, mo, a) -> task(w, mo, "createSnapshot", () -> {
         Mo snap = w.create("Snapshot", "snapshot");
         snap.set("vm", mo.ref());
         // with change tracking, each disk's change id at the snapshot: its disk's base, then the point in time
         ConfigInfo c = config(w, mo);
         if (Boolean.TRUE.equals(c.changeTrackingEnabled)) {
            for (VirtualDevice d : c.hardware.device) {
               if (d.backing instanceof com.vmware.vim.binding.vim.vm.device.VirtualDisk.FlatVer2BackingInfo) {
                  com.vmware.vim.binding.vim.vm.device.VirtualDisk.FlatVer2BackingInfo b = (com.vmware.vim.binding.vim.vm.device.VirtualDisk.FlatVer2BackingInfo) d.backing;
                  b.changeId = UUID.nameUUIDFromBytes((mo.id + ":" + d.key).getBytes()) + "/" + w.next();
               }
            }
         }
         snap.set("config", fromText(Sim.JSON.valueToTree(c).toString(), ConfigInfo.class));
         SnapshotInfo info = w.prop(mo, "snapshot", SnapshotInfo.class);
         info = info == null ? new SnapshotInfo() : info;
         SnapshotTree tree = new SnapshotTree();
         tree.snapshot = snap.ref();
         tree.name = (String) a[0];
         tree.description = (String) a[1];
         tree.childSnapshotList = new SnapshotTree[0];
         // a new snapshot is a child of the current one (a root without one)
         SnapshotTree parent = tree(info.rootSnapshotList, info.currentSnapshot);
         if (parent == null) {
            info.rootSnapshotList = add(info.rootSnapshotList, tree);
         } else {
            parent.childSnapshotList = add(parent.childSnapshotList, tree);
         }
         info.currentSnapshot = snap.ref();
         mo.set("snapshot", info);
         return snap.ref();
      }));
      Ops.op("VirtualMachine.removeAllSnapshots", (w, mo, a) -> task(w, mo, "removeAllSnapshots", () -> {
         w.all().stream().filter(s -> mo.ref().equals(s.raw("vm"))).forEach(w::remove);
         mo.set("snapshot", null);
         return null;
      }));
      // Consolidating changes nothing in this stub, unlike vSphere, which merges the machine's
      // redo logs into its disks.
      Ops.op("VirtualMachine.consolidateDisks", (w, mo, a) -> task(w, mo, "consolidateDisks", () -> null));
      // a removed snapshot leaves its virtual machine's tree (its children take its place, or go with it); the current
      // snapshot, were it removed, becomes its parent
      Ops.op("Snapshot.remove", (w, mo, a) -> {
         Mo vm = w.get((ManagedObjectReference) mo.raw("vm"));
         return task(w, vm, "removeSnapshot", () -> {
            SnapshotInfo info = w.prop(vm, "snapshot", SnapshotInfo.class);
            info.rootSnapshotList = without(w, info, null, info.rootSnapshotList, mo.ref(), (Boolean) a[0]);
            vm.set("snapshot", info.rootSnapshotList.length == 0 ? null : info);
            return null;
         });
      });
      // The as-template argument is ignored in this stub, so the registered machine is always an
      // ordinary virtual machine, unlike vSphere, which registers a template when it is set.
      Ops.op("Folder.registerVm", (w, mo, a) -> task(w, mo, "registerVm", () -> {
         Mo vm = w.create("VirtualMachine", "vm");
         String path = (String) a[0];
         vm.set("name", a[1] != null ? a[1] : path.substring(path.lastIndexOf('/') + 1).replace(".vmx", ""));
         vm.set("parent", mo.ref());
         vm.set("resourcePool", a[3]);
         // a configuration file a replication server wrote holds the hardware of the virtual machine
         String content = VimOps.<String, String>state(w, "files").get(path);
         if (content != null && content.startsWith("{")) {
            vm.set("config", fromText(content, ConfigInfo.class));
            config(w, vm).repConfig = null;
         }
         // the datastore the configuration file lies on
         w.ofType("Datastore").stream().filter(ds -> path.startsWith("[" + ds.name() + "]")).findFirst()
               .ifPresent(ds -> vm.set("datastore", new ManagedObjectReference[] { ds.ref() }));
         ConfigInfo c = config(w, vm);
         c.name = vm.name();
         c.files = new ConfigInfo.FileInfo();
         c.files.vmPathName = path;
         c.uuid = UUID.randomUUID().toString();
         c.instanceUuid = UUID.randomUUID().toString();
         runtime(w, vm).host = (ManagedObjectReference) a[4];
         return vm.ref();
      }));

      // files and disks on datastores
      // with createParentDirectories, like mkdir -p: a folder that is there already is fine
      Ops.op("FileManager.makeDirectory", (w, mo, a) -> {
         String path = ((String) a[0]).replaceAll("/+$", "");
         if (state(w, "files").putIfAbsent(path, "directory") != null && !Boolean.TRUE.equals(a[2])) {
            throw new FileAlreadyExists();
         }
         return null;
      });
      Ops.op("FileManager.deleteFile", (w, mo, a) -> task(w, null, "deleteFile", () -> {
         String path = (String) a[0];
         Map<String, String> files = state(w, "files");
         if (files.keySet().removeIf(f -> f.equals(path) || f.startsWith(path + "/"))) {
            return null;
         }
         throw new FileNotFound();
      }));
      Ops.op("VirtualDiskManager.createChildDisk", (w, mo, a) -> task(w, null, "createChildDisk", () -> {
         state(w, "files").put((String) a[0], UUID.randomUUID().toString());
         return null;
      }));
      Ops.op("VirtualDiskManager.createVirtualDisk", (w, mo, a) -> task(w, null, "createVirtualDisk", () -> {
         if (state(w, "files").putIfAbsent((String) a[0], UUID.randomUUID().toString()) != null) {
            throw new FileAlreadyExists();
         }
         state(w, "diskTypes").put((String) a[0], ((com.vmware.vim.binding.vim.VirtualDiskManager.FileBackedVirtualDiskSpec) a[2]).diskType);
         return a[0];
      }));
      Ops.op("VirtualDiskManager.queryVirtualDiskInfo", (w, mo, a) -> task(w, null, "queryVirtualDiskInfo", () -> {
         if (!state(w, "files").containsKey((String) a[0])) {
            throw new FileNotFound();
         }
         com.vmware.vim.binding.vim.VirtualDiskManager.VirtualDiskInfo info = new com.vmware.vim.binding.vim.VirtualDiskManager.VirtualDiskInfo();
         info.diskType = VimOps.<String, String>state(w, "diskTypes").get((String) a[0]);
         info.unit = new com.vmware.vim.binding.vim.VirtualDiskManager.VirtualDiskInfo.DiskUnit();
         info.unit.name = (String) a[0];
         return new com.vmware.vim.binding.vim.VirtualDiskManager.VirtualDiskInfo[] { info };
      }));
      Ops.op("VirtualDiskManager.deleteVirtualDisk", (w, mo, a) -> task(w, null, "deleteVirtualDisk", () -> {
         if (state(w, "files").remove((String) a[0]) == null) {
            throw new FileNotFound();
         }
         return null;
      }));
      Ops.op("VirtualDiskManager.queryVirtualDiskUuid", (w, mo, a) -> {
         String uuid = VimOps.<String, String>state(w, "files").get((String) a[0]);
         if (uuid == null) {
            throw new FileNotFound();
         }
         return uuid;
      });
      Ops.op("VirtualDiskManager.setVirtualDiskUuid", (w, mo, a) -> state(w, "files").put((String) a[0], a[2]));

      // The search spec is ignored in this stub: every direct entry of the folder is returned, and
      // a name ending in .vmdk alone makes it a disk entry, unlike vSphere, which applies the
      // spec's match patterns and query details.
      Ops.op("DatastoreBrowser.search", (w, mo, a) -> task(w, null, "searchDatastore", () -> {
         String folder = ((String) a[0]).endsWith("/") ? (String) a[0] : a[0] + "/";
         com.vmware.vim.binding.vim.host.DatastoreBrowser.SearchResults r = new com.vmware.vim.binding.vim.host.DatastoreBrowser.SearchResults();
         r.datastore = Sim.refs(mo.raw("datastore")).get(0);
         r.folderPath = folder;
         r.file = VimOps.<String, String>state(w, "files").keySet().stream()
               .filter(f -> f.startsWith(folder) && f.indexOf('/', folder.length()) < 0).map(f -> {
                  com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo fi = f.endsWith(".vmdk")
                        ? new com.vmware.vim.binding.vim.host.DatastoreBrowser.VmDiskInfo() : new com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo();
                  fi.path = f.substring(folder.length());
                  return fi;
               }).toArray(com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo[]::new);
         return r;
      }));
      Ops.op("DatastoreNamespaceManager.CreateDirectory", (w, mo, a) -> {
         Mo ds = w.get((ManagedObjectReference) a[0]);
         com.vmware.vim.binding.vim.Datastore.Summary summary = w.prop(ds, "summary", com.vmware.vim.binding.vim.Datastore.Summary.class);
         String url = summary.url;
         String path = url + UUID.nameUUIDFromBytes(String.valueOf(a[1]).getBytes()).toString();
         state(w, "files").put("[" + ds.name() + "] " + a[1], "directory");
         state(w, "namespaces").put(path, "[" + ds.name() + "] " + a[1]);
         return path;
      });
      // The path is returned unchanged in this stub, unlike vSphere, which turns a namespace path
      // into its UUID-based path.
      Ops.op("DatastoreNamespaceManager.ConvertNamespacePathToUuidPath", (w, mo, a) -> a[1]);
      Ops.op("DatastoreNamespaceManager.DeleteDirectory", (w, mo, a) -> {
         String dir = VimOps.<String, String>state(w, "namespaces").getOrDefault((String) a[1], (String) a[1]);
         if (!VimOps.<String, String>state(w, "files").keySet().removeIf(f -> f.equals(dir) || f.startsWith(dir + "/"))) {
            throw new FileNotFound();
         }
         return null;
      });

      // replication of virtual machines (the manager's side of the replication filter)
      Ops.op("HbrManager.enableReplication", (w, mo, a) -> task(w, w.get((ManagedObjectReference) a[0]), "enableReplication", () -> {
         ConfigInfo c = config(w, w.get((ManagedObjectReference) a[0]));
         if (c.repConfig != null) {
            throw vmConfigFault(ReplicationVmConfigFault.ReasonForFault.replicationAlreadyEnabled);
         }
         c.repConfig = (ReplicationConfigSpec) a[1];
         return null;
      }));
      Ops.op("HbrManager.reconfigureReplication", (w, mo, a) -> task(w, w.get((ManagedObjectReference) a[0]), "reconfigureReplication", () -> {
         repConfig(w, (ManagedObjectReference) a[0]);
         config(w, w.get((ManagedObjectReference) a[0])).repConfig = (ReplicationConfigSpec) a[1];
         return null;
      }));
      Ops.op("HbrManager.disableReplication", (w, mo, a) -> task(w, w.get((ManagedObjectReference) a[0]), "disableReplication", () -> {
         repConfig(w, (ManagedObjectReference) a[0]);
         config(w, w.get((ManagedObjectReference) a[0])).repConfig = null;
         return null;
      }));
      Ops.op("HbrManager.pauseReplication", (w, mo, a) -> task(w, null, "pauseReplication", () -> {
         repConfig(w, (ManagedObjectReference) a[0]).paused = true;
         return null;
      }));
      Ops.op("HbrManager.resumeReplication", (w, mo, a) -> task(w, null, "resumeReplication", () -> {
         repConfig(w, (ManagedObjectReference) a[0]).paused = false;
         return null;
      }));
      // the host sends the instance, with the virtual machine's configuration, to the destination the replication settings
      // name (the traffic proxy, or the replication server itself); the replication server that receives it records it, and
      // the task ends once that server has taken it (outside this server's lock: it may be this process's or share its state)
      for (String op : new String[] { "createInstance", "startOfflineInstance" }) {
         Ops.op("HbrManager." + op, (w, mo, a) -> {
            Mo vm = w.get((ManagedObjectReference) a[0]);
            ReplicationConfigSpec spec;
            try {
               spec = repConfig(w, vm.ref());
            } catch (MethodFault f) {
               return task(w, vm, op, () -> {
                  throw f;
               });
            }
            com.fasterxml.jackson.databind.node.ObjectNode instance = Sim.JSON.createObjectNode().put("key", (String) a[1])
                  .put("quiescedType", (spec.quiesceGuestEnabled ? com.vmware.vim.binding.hbr.replica.VirtualMachineInstance.QuiescedType.fileSystemQuiesced
                        : com.vmware.vim.binding.hbr.replica.VirtualMachineInstance.QuiescedType.none).name())
                  .put("timestamp", java.time.LocalDateTime.now(java.time.ZoneOffset.UTC)
                        .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'")))
                  .put("config", Sim.JSON.valueToTree(config(w, vm)).toString());
            ManagedObjectReference task = task(w, vm, op, () -> null);
            TaskInfo info = (TaskInfo) w.get(task).raw("info");
            info.state = TaskInfo.State.running;
            info.progress = 0;
            info.completeTime = null;
            Thread host = new Thread(() -> {
               boolean taken = send(spec, instance.toString());
               w.locked(() -> {
                  if (!taken) {
                     com.vmware.vim.binding.vim.fault.ReplicationVmFault f = new com.vmware.vim.binding.vim.fault.ReplicationVmFault();
                     f.reason = com.vmware.vim.binding.vim.fault.ReplicationVmFault.ReasonForFault.invalidState.name();
                     f.instanceId = (String) a[1];
                     f.vm = vm.ref();
                     info.error = f;
                  }
                  info.state = taken ? TaskInfo.State.success : TaskInfo.State.error;
                  info.progress = 100;
                  info.completeTime = new GregorianCalendar();
                  return null;
               });
            }, "host-instance-" + a[1]);
            host.setDaemon(true);
            host.start();
            return task;
         });
      }
      Ops.op("HbrManager.stopOfflineInstance", (w, mo, a) -> task(w, null, "stopOfflineInstance", () -> {
         repConfig(w, (ManagedObjectReference) a[0]);
         return null;
      }));
      Ops.op("HbrManager.retrieveReplicationConfig", (w, mo, a) -> repConfig(w, (ManagedObjectReference) a[0]));
      Ops.op("HbrManager.queryReplicationState", (w, mo, a) -> {
         HbrManager.ReplicationVmInfo info = new HbrManager.ReplicationVmInfo();
         info.state = (repConfig(w, (ManagedObjectReference) a[0]).paused ? HbrManager.ReplicationVmInfo.State.paused
               : HbrManager.ReplicationVmInfo.State.idle).name();
         return info;
      });

      // method disabling by the authorization manager
      Ops.op("AuthorizationManager.queryDisabledMethods", (w, mo, a) -> VimOps.<String, List<Object>>state(w, "disabledMethods")
            .getOrDefault(((ManagedObjectReference) a[0]).getValue(), List.of()).toArray(new com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodInfo[0]));
      Ops.op("AuthorizationManager.disableMethods", (w, mo, a) -> {
         for (ManagedObjectReference e : (ManagedObjectReference[]) a[0]) {
            for (com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodRequest r : (com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodRequest[]) a[1]) {
               com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodInfo i = new com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodInfo();
               i.method = r.method;
               i.reason = r.reasonId;
               i.sourceId = (String) a[2];
               List<Object> disabled = VimOps.<String, List<Object>>state(w, "disabledMethods").computeIfAbsent(e.getValue(), k -> new java.util.concurrent.CopyOnWriteArrayList<>());
               // one entry a method, with every source that disabled it
               com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodInfo known = disabled.stream()
                     .map(x -> (com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodInfo) x)
                     .filter(x -> x.method.getName().equals(r.method.getName())).findFirst().orElse(null);
               if (known == null) {
                  i.sources = new com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodSource[0];
                  disabled.add(i);
                  known = i;
               }
               com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodSource source = new com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodSource();
               source.sourceId = (String) a[2];
               source.reason = r.reasonId;
               List<com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodSource> sources = new ArrayList<>(Arrays.asList(known.sources));
               sources.removeIf(x -> java.util.Objects.equals(x.sourceId, source.sourceId));
               sources.add(source);
               known.sources = sources.toArray(new com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodSource[0]);
            }
         }
         return null;
      });
      Ops.op("AuthorizationManager.enableMethods", (w, mo, a) -> {
         Set<String> names = Arrays.stream((com.vmware.vim.binding.vmodl.MethodName[]) a[1]).map(TypeName::getName).collect(Collectors.toSet());
         for (ManagedObjectReference e : (ManagedObjectReference[]) a[0]) {
            // a source given enables what it disabled (the method stays disabled while other sources hold it); none: every source
            List<Object> disabled = VimOps.<String, List<Object>>state(w, "disabledMethods").getOrDefault(e.getValue(), new ArrayList<>());
            disabled.forEach(x -> {
               com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodInfo i = (com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodInfo) x;
               if (names.contains(i.method.getName())) {
                  i.sources = Arrays.stream(i.sources).filter(src -> a[2] != null && !a[2].equals(src.sourceId))
                        .toArray(com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodSource[]::new);
               }
            });
            disabled.removeIf(i -> ((com.vmware.vim.binding.vim.AuthorizationManager.DisabledMethodInfo) i).sources.length == 0);
         }
         return null;
      });
      // hosts: trusted thumbprints and network adapters
      Ops.op("HostSystem.updateSslThumbprintInfo", (w, mo, a) -> {
         com.vmware.vim.binding.vim.host.SslThumbprintInfo info = (com.vmware.vim.binding.vim.host.SslThumbprintInfo) a[0];
         com.vmware.vim.binding.vim.HostSystem.ConfigInfo c = w.prop(mo, "config", com.vmware.vim.binding.vim.HostSystem.ConfigInfo.class);
         List<com.vmware.vim.binding.vim.host.SslThumbprintInfo> all = new ArrayList<>(c.sslThumbprintData == null ? List.of() : Arrays.asList(c.sslThumbprintData));
         all.removeIf(t -> t.principal.equals(info.principal) && t.ownerTag.equals(info.ownerTag));
         if (!"remove".equals(a[1])) {
            all.add(info);
         }
         c.sslThumbprintData = all.toArray(new com.vmware.vim.binding.vim.host.SslThumbprintInfo[0]);
         return null;
      });
      Ops.op("VirtualNicManager.queryNetConfig", (w, mo, a) -> {
         com.vmware.vim.binding.vim.HostSystem.ConfigInfo c = w.prop(w.get(Sim.refs(mo.raw("host")).get(0)), "config", com.vmware.vim.binding.vim.HostSystem.ConfigInfo.class);
         return c.virtualNicManagerInfo == null ? null : Arrays.stream(c.virtualNicManagerInfo.netConfig)
               .filter(n -> a[0].equals(n.nicType)).findFirst().orElse(null);
      });
      Ops.op("EnvironmentBrowser.queryConfigOptionDescriptor", (w, mo, a) -> mo.raw("configOptionDescriptor"));
      // privileges: members of the sign-in service's Administrators group hold every privilege, other users none
      Ops.op("AuthorizationManager.hasPrivilegeOnEntities", (w, mo, a) -> {
         String user = com.vmware.vlsi.client.vc.VcConnection.sessions().get((String) a[1]);
         boolean admin = user != null && !user.isEmpty() && Sso.nestedGroups(Sso.qualify(user)).contains(Sso.qualify("Administrators"));
         return Arrays.stream((ManagedObjectReference[]) a[0]).map(e -> {
            com.vmware.vim.binding.vim.AuthorizationManager.EntityPrivilege p = new com.vmware.vim.binding.vim.AuthorizationManager.EntityPrivilege();
            p.entity = e;
            p.privAvailability = Arrays.stream((String[]) a[2]).map(id -> {
               com.vmware.vim.binding.vim.AuthorizationManager.PrivilegeAvailability pa = new com.vmware.vim.binding.vim.AuthorizationManager.PrivilegeAvailability();
               pa.privId = id;
               pa.isGranted = admin;
               return pa;
            }).toArray(com.vmware.vim.binding.vim.AuthorizationManager.PrivilegeAvailability[]::new);
            return p;
         }).toArray(com.vmware.vim.binding.vim.AuthorizationManager.EntityPrivilege[]::new);
      });
      HbrOps.init();
   }

   private static SnapshotTree[] add(SnapshotTree[] trees, SnapshotTree tree) {
      List<SnapshotTree> all = new ArrayList<>(trees == null ? List.of() : Arrays.asList(trees));
      all.add(tree);
      return all.toArray(new SnapshotTree[0]);
   }

   // The tree of a snapshot, or null.
   private static SnapshotTree tree(SnapshotTree[] trees, ManagedObjectReference snap) {
      for (SnapshotTree t : trees == null ? new SnapshotTree[0] : trees) {
         SnapshotTree found = t.snapshot.equals(snap) ? t : tree(t.childSnapshotList, snap);
         if (found != null) {
            return found;
         }
      }
      return null;
   }

   private static SnapshotTree[] without(World w, SnapshotInfo info, SnapshotTree parent, SnapshotTree[] trees, ManagedObjectReference snap,
         boolean removeChildren) {
      List<SnapshotTree> kept = new ArrayList<>();
      for (SnapshotTree t : trees == null ? new SnapshotTree[0] : trees) {
         if (!t.snapshot.equals(snap)) {
            t.childSnapshotList = without(w, info, t, t.childSnapshotList, snap, removeChildren);
            kept.add(t);
            continue;
         }
         List<SnapshotTree> gone = new ArrayList<>(List.of(t));
         for (int i = 0; i < gone.size(); i++) {
            SnapshotTree[] children = gone.get(i).childSnapshotList;
            (removeChildren ? gone : kept).addAll(Arrays.asList(children == null ? new SnapshotTree[0] : children));
         }
         for (SnapshotTree g : gone) {
            w.remove(w.get(g.snapshot));
            if (g.snapshot.equals(info.currentSnapshot)) {
               info.currentSnapshot = parent == null ? null : parent.snapshot;
            }
         }
      }
      return kept.toArray(new SnapshotTree[0]);
   }

   private static ReplicationVmConfigFault vmConfigFault(ReplicationVmConfigFault.ReasonForFault reason) {
      ReplicationVmConfigFault f = new ReplicationVmConfigFault();
      f.reason = reason.name();
      return f;
   }

   static <T> T fromText(String text, Class<T> type) {
      try {
         return Sim.JSON.readValue(text, type);
      } catch (java.io.IOException e) {
         throw new IllegalStateException("Unreadable " + type.getSimpleName() + ": " + text, e);
      }
   }

   // The host sends an instance to the replication's destination (the traffic proxy's data port, or the replication server's):
   // a first line naming the group, then the instance (its key, quiescing, time and the virtual machine's configuration; the
   // disks' blocks are not modelled) on one line; the replication server answers the bytes it took once it has recorded it.
   // Whether it did.
   private static boolean send(ReplicationConfigSpec spec, String instance) {
      try (java.net.Socket s = new java.net.Socket()) {
         s.connect(new java.net.InetSocketAddress(spec.destination, spec.port), 5000);
         s.setSoTimeout(60000);
         s.getOutputStream().write((spec.vmReplicationId + "\n" + instance + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
         s.getOutputStream().flush();
         String taken = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), java.nio.charset.StandardCharsets.UTF_8)).readLine();
         return taken != null && taken.matches("\\d+");
      } catch (java.io.IOException e) {
         return false;
      }
   }

   private static ReplicationConfigSpec repConfig(World w, ManagedObjectReference vm) {
      ReplicationConfigSpec spec = config(w, w.get(vm)).repConfig;
      if (spec == null) {
         throw vmConfigFault(ReplicationVmConfigFault.ReasonForFault.replicationNotEnabled);
      }
      return spec;
   }
}
