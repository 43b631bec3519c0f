/*
 * Reads and replaces a VM's security tags through an admin JSON vCloud client. It translates
 * between the API's VmSecurityTag list and the client's VmSecurityTags wrapper. Each public call
 * opens a client, makes one request, closes it, then converts the response. A null response or a
 * null tag list becomes an empty list.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.model.replication.vm.VmSecurityTag;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.cloud.vcloud.json.JsonVcloudConnector;
import com.vmware.vcloud.client.json.JsonVcloudClient;
import com.vmware.vcloud.client.json.model.VmSecurityTags;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmSecurityTagService {
   @Autowired
   protected VcloudConnector vcloudConnector;

   @Autowired
   protected JsonVcloudConnector jsonVcloudConnector;

   public List<VmSecurityTag> getVmSecurityTags(String vmId) {
      VmSecurityTags vmSecurityTags = null;
      // Try-with-resources closes the client before conversion, so only the returned object is
      // used afterwards.
      try (final JsonVcloudClient jsonClient = jsonVcloudConnector.acquireAdmin()) {
         vmSecurityTags = jsonClient.getSecurityTagsForVm(vmId);
      }
      return convertToVmSecurityTagList(vmSecurityTags);
   }

   public List<VmSecurityTag> updateVmSecurityTags(String vmId, List<VmSecurityTag> securityTags) {
      // Only each tag's tagName is sent, and a null input list is sent as an empty name list.
      VmSecurityTags vmSecurityTags = convertToVmSecurityTags(securityTags);
      VmSecurityTags updatedSecurityTags = null;
      try (final JsonVcloudClient jsonClient = jsonVcloudConnector.acquireAdmin()) {
         updatedSecurityTags = jsonClient.updateSecurityTagsForVm(vmId, vmSecurityTags);
      }
      // The returned list reflects what the server sent back, not the input list.
      return convertToVmSecurityTagList(updatedSecurityTags);
   }

   private List<VmSecurityTag> convertToVmSecurityTagList(VmSecurityTags vmSecurityTags) {
      if (vmSecurityTags != null && vmSecurityTags.tags != null) {
         return vmSecurityTags.tags.stream()
            .map(VmSecurityTag::new)
            .collect(Collectors.toList());
      }
      return new ArrayList<>();
   }

   private VmSecurityTags convertToVmSecurityTags(List<VmSecurityTag> vmSecurityTagList) {
      List<String> securityTagsNames = new ArrayList<>();
      if (vmSecurityTagList != null) {
         securityTagsNames = vmSecurityTagList.stream()
            .map(tag -> tag.tagName)
            .collect(Collectors.toList());
      }
      return new VmSecurityTags(securityTagsNames);
   }
}
