// Stand-in for the virtualization manager's managed object vim.encryption.CryptoManagerKmip.
package com.vmware.vim.binding.vim.encryption;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Declares only three of the API's key management calls.
 */
public interface CryptoManagerKmip extends ManagedObject {
   KeyProviderId getDefaultKmsCluster(ManagedObjectReference entity, Boolean defaultsToParent);
   KmipClusterInfo[] listKmsClusters(Boolean includeKmsServers, Integer managementTypeFilter, Integer statusFilter);
   CryptoKeyResult generateKey(KeyProviderId keyProvider);
}
