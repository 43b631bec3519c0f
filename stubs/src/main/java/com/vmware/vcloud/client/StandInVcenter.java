// Stand-in for the cloud director's link to its vCenter: reads a VM's hardware and power state from the virtualization
// manager stand-in, powers its VMs on and off, and keeps the VMs that hold independent disks there, as the cloud
// director does through its vCenter connection. With the setting vc.state.file naming the replicators' state file,
// this is the vCenter they see.
package com.vmware.vcloud.client;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.sim.Mo;
import com.vmware.vlsi.sim.Sim;
import com.vmware.vlsi.sim.World;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class StandInVcenter {
   private StandInVcenter() {
   }

   public static class Hardware {
      public int numCpus;
      public int coresPerSocket;
      public long memoryMb;
      public String guestId;
      public String version;
      public final List<VirtualDisk> disks = new ArrayList<>();
      public final List<VirtualEthernetCard> nics = new ArrayList<>();
   }

   private static Mo vm(String moref) {
      return moref == null ? null : Sim.vc().find(new ManagedObjectReference("VirtualMachine", moref));
   }

   // The VM's hardware as the vCenter has it; null when the vCenter has no such VM.
   public static Hardware hardware(String moref) {
      return Sim.vc().locked(() -> hardwareOf(moref));
   }

   private static Hardware hardwareOf(String moref) {
      World w = Sim.vc();
      Mo mo = vm(moref);
      ConfigInfo c = mo == null ? null : w.prop(mo, "config", ConfigInfo.class);
      if (c == null || c.getHardware() == null) {
         return null;
      }
      Hardware h = new Hardware();
      h.numCpus = c.getHardware().getNumCPU();
      h.coresPerSocket = Math.max(1, c.getHardware().getNumCoresPerSocket());
      h.memoryMb = c.getHardware().getMemoryMB();
      h.guestId = c.guestId;
      h.version = c.getVersion();
      for (VirtualDevice d : c.getHardware().getDevice() == null ? new VirtualDevice[0] : c.getHardware().getDevice()) {
         if (d instanceof VirtualDisk) {
            h.disks.add((VirtualDisk) d);
         } else if (d instanceof VirtualEthernetCard) {
            h.nics.add((VirtualEthernetCard) d);
         }
      }
      return h;
   }

   // Whether the vCenter has the VM and it is powered on.
   public static boolean poweredOn(String moref) {
      return Sim.vc().locked(() -> {
         RuntimeInfo r = runtime(moref);
         return r != null && r.powerState == VirtualMachine.PowerState.poweredOn;
      });
   }

   // Powers the VM on or off, when the vCenter has it, as the cloud director does through its vCenter connection.
   public static void power(String moref, boolean on) {
      Sim.vc().locked(() -> {
         RuntimeInfo r = runtime(moref);
         if (r != null) {
            r.powerState = on ? VirtualMachine.PowerState.poweredOn : VirtualMachine.PowerState.poweredOff;
         }
         return null;
      });
   }

   private static RuntimeInfo runtime(String moref) {
      Mo mo = vm(moref);
      return mo == null ? null : Sim.vc().prop(mo, "runtime", RuntimeInfo.class);
   }

   // A powered-off VM on the datastore with one disk of the given size; answers its moref.
   public static String createDiskVm(String name, String datastoreMoref, long sizeMb) {
      return Sim.vc().locked(() -> createVm(name, datastoreMoref, sizeMb));
   }

   private static String createVm(String name, String datastoreMoref, long sizeMb) {
      World w = Sim.vc();
      Mo ds = w.get(new ManagedObjectReference("Datastore", datastoreMoref));
      Mo dc = w.ofType("Datacenter").get(0);
      Mo pool = w.ofType("ResourcePool").get(0);
      String dir = "[" + ds.name() + "] " + name;
      ObjectNode disk = Sim.JSON.createObjectNode()
            .put("_type", VirtualDisk.class.getName()).put("key", 2000).put("controllerKey", 1000).put("unitNumber", 0)
            .put("capacityInKB", sizeMb * 1024).put("capacityInBytes", sizeMb * 1024 * 1024);
      disk.putObject("deviceInfo").put("label", "Hard disk 1").put("summary", sizeMb + " MB");
      disk.putObject("backing").put("_type", VirtualDisk.FlatVer2BackingInfo.class.getName())
            .put("fileName", dir + "/" + name + ".vmdk").put("datastore", "Datastore:" + datastoreMoref)
            .put("diskMode", "persistent").put("thinProvisioned", true).put("uuid", UUID.randomUUID().toString());
      ObjectNode controller = Sim.JSON.createObjectNode()
            .put("_type", "com.vmware.vim.binding.vim.vm.device.VirtualSCSIController").put("key", 1000).put("busNumber", 0);
      controller.putArray("device").add(2000);
      ObjectNode config = Sim.JSON.createObjectNode().put("name", name).put("template", false).put("guestId", "otherGuest64")
            .put("version", "vmx-14").put("uuid", UUID.randomUUID().toString()).put("instanceUuid", UUID.randomUUID().toString());
      config.putObject("files").put("vmPathName", dir + "/" + name + ".vmx").put("logDirectory", dir);
      ObjectNode hardware = config.putObject("hardware").put("numCPU", 1).put("numCoresPerSocket", 1).put("memoryMB", 4);
      ArrayNode devices = hardware.putArray("device");
      devices.add(controller);
      devices.add(disk);
      ObjectNode runtime = Sim.JSON.createObjectNode().put("powerState", "poweredOff").put("connectionState", "connected");
      Mo vm = w.create("VirtualMachine", "vm");
      vm.set("name", name);
      vm.set("parent", w.prop(dc, "vmFolder", ManagedObjectReference.class));
      vm.set("resourcePool", pool.ref());
      vm.set("datastore", new ManagedObjectReference[] {ds.ref()});
      vm.set("config", config);
      vm.set("runtime", runtime);
      return vm.id;
   }

   // Moves the VM holding an independent disk, with its disk, to another datastore.
   public static void moveDiskVm(String moref, String datastoreMoref) {
      Sim.vc().locked(() -> moveVm(moref, datastoreMoref));
   }

   private static Object moveVm(String moref, String datastoreMoref) {
      World w = Sim.vc();
      Mo vm = vm(moref);
      Mo ds = w.get(new ManagedObjectReference("Datastore", datastoreMoref));
      ConfigInfo c = w.prop(vm, "config", ConfigInfo.class);
      String dir = "[" + ds.name() + "] " + vm.name();
      c.getFiles().vmPathName = dir + "/" + vm.name() + ".vmx";
      c.getFiles().logDirectory = dir;
      for (VirtualDevice d : c.getHardware().getDevice()) {
         if (d.getBacking() instanceof VirtualDevice.FileBackingInfo) {
            VirtualDevice.FileBackingInfo b = (VirtualDevice.FileBackingInfo) d.getBacking();
            b.setFileName(dir + "/" + vm.name() + ".vmdk");
            b.setDatastore(ds.ref());
         }
      }
      vm.set("datastore", new ManagedObjectReference[] {ds.ref()});
      return null;
   }

   public static void removeVm(String moref) {
      Sim.vc().locked(() -> {
         Mo vm = vm(moref);
         if (vm != null) {
            Sim.vc().remove(vm);
         }
         return null;
      });
   }
}
