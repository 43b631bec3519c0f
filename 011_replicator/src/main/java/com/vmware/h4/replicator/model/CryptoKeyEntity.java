/*
 * Embeddable pair of crypto key id and provider id that converts to and from the API CryptoKey
 * field for field.
 */
package com.vmware.h4.replicator.model;

import com.vmware.h4.replicator.api.inventory.CryptoKey;

import javax.persistence.Embeddable;

@Embeddable
public class CryptoKeyEntity {
   private String cryptoKeyId;

   private String cryptoKeyProviderId;

   public CryptoKeyEntity() {}

   public CryptoKeyEntity(String cryptoKeyId, String cryptoKeyProviderId) {
      this.cryptoKeyId = cryptoKeyId;
      this.cryptoKeyProviderId = cryptoKeyProviderId;
   }

   /**
    * Reads keyId and providerId directly, so a null cryptoKey throws NullPointerException.
    */
   public CryptoKeyEntity(CryptoKey cryptoKey) {
      this.cryptoKeyId = cryptoKey.keyId;
      this.cryptoKeyProviderId = cryptoKey.providerId;
   }

   /**
    * Returns a new CryptoKey on each call.
    */
   public CryptoKey toCryptoKey() {
      return new CryptoKey(cryptoKeyId, cryptoKeyProviderId);
   }

   @Override
   public String toString() {
      return "CryptoKeyEntity{" +
             "cryptoKeyId='" + cryptoKeyId + '\'' +
             ", cryptoKeyProviderId='" + cryptoKeyProviderId + '\'' +
             '}';
   }
}
