/*
 * Encrypts and decrypts strings with Spring's Encryptors.delux, using a key and salt whose lengths
 * are checked once, at construction.
 */
package com.vmware.h4.common.security;

import org.springframework.security.crypto.encrypt.Encryptors;

public class SecretKeeper {

  protected final String salt;

  protected final String key;

  public SecretKeeper(String salt, String key) {
    if (salt.length() < 16) {
      throw new IllegalArgumentException("The secret.salt is too short");
    }

    if (key.length() < 32) {
      throw new IllegalArgumentException("The secret.key is too short");
    }

    this.salt = salt;
    this.key = key;
  }

  public String encrypt(String plainText) {
    // A new encryptor is built per call, so decrypt reverses only text that was encrypted with the
    // same key and salt.
    return Encryptors.delux(key, salt).encrypt(plainText);
  }

  public String decrypt(String cipherText) {
    return Encryptors.delux(key, salt).decrypt(cipherText);
  }
}
