/*
 * Three traffic modes, with two derived flags: only ENCRYPTED_COMPRESSED is compressed, and every
 * mode except PLAIN is encrypted, so compression always implies encryption.
 */
package com.vmware.h4.common;

import io.swagger.annotations.ApiModel;

@ApiModel(description = "Represents the different types of LWD traffic.")
public enum LwdConnectionType {
   /**
    * Non-encrypted traffic
    */
   PLAIN,
   /**
    * Non-compressed, but encrypted traffic
    */
   ENCRYPTED,
   /**
    * Compressed and encrypted traffic
    */
   ENCRYPTED_COMPRESSED;

   public boolean isCompressed() {
      return this == ENCRYPTED_COMPRESSED;
   }

   public boolean isEncrypted() {
      return this == ENCRYPTED_COMPRESSED || this == ENCRYPTED;
   }
}
