/*
 * Reads VM placement values out of vCloud extension sections. It finds the embedded VmVimInfoType
 * element and applies a caller-supplied getter to it. The three public accessors pass getters for
 * the VM moRef, the datastore moRef, and the vCenter server id, the last one converted with
 * urn2id.
 */
package com.vmware.h4.cloud.vcloud;

import com.vmware.vcloud.api.rest.schema_v1_5.VCloudExtensionType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.VmVimInfoType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.List;
import java.util.function.Function;

import javax.xml.bind.JAXBElement;

public class VcloudExtensionsHelper {
    public static String getVmMoRefId(List<VCloudExtensionType> extensionList) {
        return VcloudExtensionsHelper.extractVimVmInfo(extensionList, vimVmInfo -> vimVmInfo.getVmVimObjectRef().getMoRef());
    }

    public static String getVmDatastoreMoRefId(List<VCloudExtensionType> extensionList) {
        return VcloudExtensionsHelper.extractVimVmInfo(extensionList, vimVmInfo -> vimVmInfo.getDatastoreVimObjectRef().getMoRef());
    }

    public static String getVmVimServerId(List<VCloudExtensionType> extensionList) {
        return VcdApiUtil.urn2id(extractVimVmInfo(extensionList, vimVmInfo -> vimVmInfo.getVmVimObjectRef().getVimServerRef().getId()));
    }

    public static String extractVimVmInfo(List<VCloudExtensionType> extensionList, Function<VmVimInfoType, String> vmVimInfoFunction) {
        // only the first extension is inspected
        for (VCloudExtensionType extension : extensionList) {
            // Keeps only JAXB elements declared as VmVimInfoType that carry a VM object reference,
            // then applies the getter to the first of them. The loop returns on its first pass, so
            // it yields null when that extension has no such element.
            return extension.getAny().stream()
                    .filter(any -> any instanceof JAXBElement)
                    .filter(any -> VmVimInfoType.class.equals(((JAXBElement) any).getDeclaredType()))
                    .map(any -> (VmVimInfoType) ((JAXBElement) any).getValue())
                    .filter(vimVmInfo -> vimVmInfo.getVmVimObjectRef() != null)
                    .map(vmVimInfoFunction::apply)
                    .findFirst().orElse(null);
        }
        // Reached only when the extension list is empty.
        return null;
    }
}
