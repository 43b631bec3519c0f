/*
 * Reads and rewrites one VM's entry in a vApp's OVF startup section. Lookup takes a
 * StartupSectionType section and returns the item whose id equals the VM name, or null. Update
 * deletes every item with that name, then appends a fresh item built from the given startup info,
 * editing the passed section in place.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.model.replication.vapp.VmStartupInfo;
import com.vmware.vcloud.api.rest.schema.ovf.StartupSectionItem;
import com.vmware.vcloud.api.rest.schema.ovf.StartupSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppType;

import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class VmStartupInfoService {

   public VmStartupInfo getVmStartup(VAppType vapp, String vmName) {
      // If the vApp has several startup sections, findAny may pick any of them, and no startup
      // section at all yields null.
      return vapp.getSection().stream()
                 .filter(s -> s.getValue() instanceof StartupSectionType)
                 .findAny()
                 .map(s -> ((StartupSectionType) s.getValue()).getItem())
                 .map(s -> parseItems(s, vmName))
                 .orElse(null);
   }

   protected VmStartupInfo parseItems(List<StartupSectionItem> items, String vmName) {
      for (StartupSectionItem item : items) {
         if (vmName.equals(item.getId())) {
            return new VmStartupInfo(item.getOrder(), item.getStartAction(), item.getStartDelay(),
                                     item.getStopAction(), item.getStopDelay());
         }
      }
      return null;
   }

   public StartupSectionType updateVmStartup(String vmName, VmStartupInfo startupInfo,
         StartupSectionType vappStartupInfo) {
      // Removing through the iterator drops duplicate entries during the scan without a
      // ConcurrentModificationException; vmName must be non-null because equals is called on it.
      Iterator<StartupSectionItem> it = vappStartupInfo.getItem().iterator();
      while (it.hasNext()) {
         StartupSectionItem item = it.next();
         if (vmName.equals(item.getId())) {
            it.remove();
         }
      }
      StartupSectionItem updatedItem = new StartupSectionItem();
      updatedItem.setId(vmName);
      updatedItem.setOrder(startupInfo.order);
      updatedItem.setStartAction(startupInfo.startAction);
      updatedItem.setStartDelay(startupInfo.startDelay);
      updatedItem.setStopAction(startupInfo.stopAction);
      updatedItem.setStopDelay(startupInfo.stopDelay);
      // The replacement always goes to the end of the item list, so a VM's position in the list
      // can change.
      vappStartupInfo.getItem().add(updatedItem);
      return vappStartupInfo;
   }

}
