/*
 * Gets an encryption key from the vCenter's default key provider and packs it with that provider's
 * id into a CryptoKey. If no default provider exists it throws a RuntimeException. It then finds
 * the provider's management type in the KMS cluster list. A new key is generated only when vCenter
 * manages the provider; otherwise the result has a blank key id and only the provider id.
 */
package com.vmware.h4.replicator.replication.util;

import com.vmware.h4.replicator.api.inventory.CryptoKey;
import com.vmware.vim.binding.vim.encryption.CryptoManagerKmip;
import com.vmware.vim.binding.vim.encryption.KeyProviderId;
import com.vmware.vim.binding.vim.encryption.KmipClusterInfo;
import com.vmware.vim.binding.vim.encryption.KmipClusterInfo.KmsManagementType;
import com.vmware.vlsi.client.vc.VcConnection;

public class CryptoKeyHelper {

   public static CryptoKey createCryptoKey(VcConnection vcConn) {
      CryptoManagerKmip cryptoManager = vcConn.createStub(CryptoManagerKmip.class, vcConn.getContent().cryptoManager);

      KeyProviderId defaultKeyProvider = cryptoManager.getDefaultKmsCluster(vcConn.getContent().rootFolder, true);
      if (defaultKeyProvider == null) {
         throw new RuntimeException();
      }

      KmsManagementType kmsManagementType = null;
      // If no cluster id matches the default provider, the type stays null and the vCenter check
      // below fails. If several match, the last one wins.
      KmipClusterInfo[] clusterInfos = cryptoManager.listKmsClusters(false, -1, -1);
      for (KmipClusterInfo clusterInfo : clusterInfos) {
         if (clusterInfo.clusterId.id.equals(defaultKeyProvider.getId())) {
            kmsManagementType = KmsManagementType.valueOf(clusterInfo.managementType);
         }
      }

      // Only vCenter-managed key providers can generate a key here
      if (!KmsManagementType.vCenter.equals(kmsManagementType)) {
         return new CryptoKey("", defaultKeyProvider.id);
      }

      return new CryptoKey(
            cryptoManager.generateKey(defaultKeyProvider).keyId.keyId,
            defaultKeyProvider.id);
   }
}
