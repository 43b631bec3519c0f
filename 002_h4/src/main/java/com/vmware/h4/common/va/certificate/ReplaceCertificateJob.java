/*
 * Replaces the appliance certificate with one uploaded as a PKCS12 keystore. Execution is a fixed
 * pipeline: parse the upload with the user's password, require exactly one alias, extract its
 * private key and certificate, warn on weak RSA keys or SHA1/MD5 signatures, rebuild a fresh store
 * under the configured alias and passwords, hand it to a sudo script with the current keystore
 * path, set keystore.type, then fork a reboot. Each step throws on failure and stops the later
 * ones, so nothing is written unless parsing and extraction succeed.
 */
package com.vmware.h4.common.va.certificate;

import com.vmware.h4.common.va.os.OsJobFactory;
import com.vmware.h4.jobengine.ChildJobManager;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.spring.config.AppConfig;
import com.vmware.subprocess.BadExitCodeException;
import com.vmware.subprocess.ShellResult;
import com.vmware.subprocess.Subprocess;
import com.vmware.util.ClientCertificate;
import com.vmware.va.exceptions.CertificateNotFoundException;
import com.vmware.va.exceptions.EmptyCertificateContainerException;
import com.vmware.va.exceptions.InsecureHashAlgorithmException;
import com.vmware.va.exceptions.InsecureKeySizeException;
import com.vmware.va.exceptions.InvalidCertificatePasswordException;
import com.vmware.va.exceptions.MalformedCertificateException;
import com.vmware.va.exceptions.MultipleContainerEntriesException;
import com.vmware.va.exceptions.PrivateKeyNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplaceCertificateJob implements Job<Void> {
   protected static final Logger log = LoggerFactory.getLogger(ReplaceCertificateJob.class);
   private static final String SUDO = "/usr/bin/sudo";
   /**
    * The script takes the canonical path of the current keystore first and of the new temporary
    * keystore second.
    */
   private static final String CONFIGURE_CERT = "/opt/vmware/h4/bin/configure-custom-cert";
   /**
    * Only a warning threshold: a 1024-bit modulus warns, while a 2048-bit one passes.
    */
   private static final int MIN_RSA_KEY_SIZE = 2048;
   private final byte[] rawKeystore;
   /**
    * Used both to open the uploaded store and to recover its key; the rebuilt store is protected
    * with the configured passwords instead.
    */
   private final char[] password;
   private final JobEngine jobEngine;
   private final OsJobFactory osJobFactory;
   private final ClientCertificate clientCertificate;
   private final AppConfig appConfig;

   public ReplaceCertificateJob(
      byte[] rawKeystore,
      char[] password,
      ClientCertificate clientCertificate,
      AppConfig appConfig,
      JobEngine jobEngine, OsJobFactory osJobFactory) {
      this.rawKeystore = rawKeystore;
      this.password = password;
      this.jobEngine = jobEngine;
      this.osJobFactory = osJobFactory;
      this.clientCertificate = clientCertificate;
      this.appConfig = appConfig;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      log.info("Replacing the current certificate...");
      // Progress moves through fixed checkpoints from 1 to 90, and the reboot child later fills 95
      // to 99.
      jobExecution.onProgress(1);

      KeyStore userKeyStore = loadKeyStore();
      jobExecution.onProgress(10);

      String alias = findAlias(userKeyStore);
      jobExecution.onProgress(20);

      Key key = getKey(alias, userKeyStore);
      jobExecution.onProgress(50);

      X509Certificate certificate = getCertificate(alias, userKeyStore);
      // Both checks only report warnings on the execution; they never stop the job.
      checkRsaKeySizeWarning(certificate, jobExecution);
      checkSignatureHashAlgWarning(certificate, jobExecution);
      jobExecution.onProgress(80);

      // Does nothing by default; an override that throws rejects the certificate before anything
      // is written to disk.
      validateCertificate(certificate);
      jobExecution.onProgress(82);

      // The rebuilt store holds only this alias's key and chain, renamed to the configured alias.
      KeyStore sanitizedKs = sanitize(alias, key, userKeyStore);
      jobExecution.onProgress(85);

      persistKeystore(sanitizedKs);
      jobExecution.onProgress(90);

      // Runs after the new keystore is in place and the configuration is saved, but before the
      // reboot is forked.
      onCertReplace(certificate);
      return reboot(jobExecution);
   }

   protected void validateCertificate(X509Certificate certificate) {
   }

   private Void reboot(JobExecution<Void> jobExecution) {
      ChildJobManager<Void, Void> jobMgr =
         new ChildJobManager<>(jobExecution, 95D, 99D, osJobFactory.mkRebootJob(true), results -> null);
      log.info("Executing reboot vm job..");
      jobMgr.fork(jobExecution.user, jobEngine, null);

      return null;
   }

   private void checkSignatureHashAlgWarning(X509Certificate certificate, JobExecution<Void> jobExecution) {
      // Upper-casing makes the prefix test case-insensitive: "sha1withRSA" becomes "SHA1WITHRSA"
      // and warns, while "SHA256WITHRSA" does not.
      String sigAlgName = certificate.getSigAlgName().toUpperCase();
      if (sigAlgName.startsWith("SHA1") || sigAlgName.startsWith("MD5")) {
         jobExecution.onWarning(new InsecureHashAlgorithmException(sigAlgName), null);
      }
   }

   private void checkRsaKeySizeWarning(X509Certificate certificate, JobExecution<Void> jobExecution) {
      // Non-RSA public keys skip the size check entirely.
      if (certificate.getPublicKey() instanceof RSAKey) {
         RSAKey rsaKey = (RSAKey)certificate.getPublicKey();
         BigInteger modulus = rsaKey.getModulus();
         int len = modulus.bitLength();
         if (len < MIN_RSA_KEY_SIZE) {
            jobExecution.onWarning(new InsecureKeySizeException(), null);
         }
      }
   }

   private File tmpFile() {
      final File tmpFile;
      try {
         // With a null prefix and suffix, the file gets a generated name in the default temporary
         // directory.
         tmpFile = Files.createTempFile(null, null).toFile();
         return tmpFile;
      } catch (IOException e) {
         log.debug("Unable to create temp file");
         throw new RuntimeException(e);
      }
   }

   private void persistKeystore(KeyStore sanitizedKs) {
      File tmpFile = tmpFile();
      log.info("Persisting the sanitized keystore to {}", tmpFile);
      try (OutputStream os = new FileOutputStream(tmpFile)) {
         // The file is protected with the configured keystore password, not the uploaded one.
         sanitizedKs.store(os, clientCertificate.getKeystorePass().toCharArray());
         log.info("Temporary key store persisted successfully!");

         // Canonical paths resolve relative segments and symbolic links before they are passed to
         // the script.
         String currentKsPath = new File(clientCertificate.getKeystorePath()).getCanonicalPath();
         String tempKsPath = tmpFile.getCanonicalPath();
         log.info("Creating a backup of the old keystore and replacing it with the new one..");
         Subprocess.exec(60000L, new String[]{SUDO, CONFIGURE_CERT, currentKsPath, tempKsPath});

         log.info("Certificate replacement has been successful!");
         // Reached only when the script exits successfully; the configuration is reloaded,
         // keystore.type is set to match the PKCS12 store built by sanitize, and the result is
         // saved.
         appConfig.load();
         appConfig.setProperty("keystore.type", "PKCS12");
         appConfig.save();
      } catch (BadExitCodeException e) {
         ShellResult result = e.shellResult;
         log.error("Unable to configure the new cert - exit code = {}, stdout: {}, stderr: {}",
            result.getExitCode(),
            result.getStdout(),
            result.getStderr());
         throw e;
      } catch (Exception e) {
         log.error("Unable to persist keystore to {}", tmpFile.getPath());
         throw new RuntimeException("Could not replace the certificate", e);
      } finally {
         // Cleanup the temporary file
         if (tmpFile.isFile()) {
            try {
               if (tmpFile.delete()) {
                  log.info("{} has been deleted successfully", tmpFile.getPath());
               }
            } catch (Exception e) {
               log.warn("Unable to delete {}", tmpFile.getPath(), e);
            }
         }
      }
   }

   private KeyStore sanitize(String alias, Key key, KeyStore userKeystore) {
      try {
         KeyStore ks = KeyStore.getInstance("PKCS12");
         // Loading with null input creates an empty store, which must happen before any entry can
         // be added.
         ks.load(null, null);

         // The whole certificate chain of the uploaded alias is copied, and the key is stored
         // under the configured key password.
         ks.setKeyEntry(clientCertificate.getKeystoreAlias(), key, clientCertificate.getKeyPass().toCharArray(), userKeystore.getCertificateChain(alias));

         return ks;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   private Key getKey(String alias, KeyStore userKeyStore) {
      try {
         // A wrong password raises UnrecoverableKeyException, which is reported as
         // InvalidCertificatePasswordException. A null key means the alias has no private key
         // entry.
         Key key = userKeyStore.getKey(alias, password);
         if (key == null) {
            throw new PrivateKeyNotFoundException(alias);
         }

         log.info("Found the private key for {}", alias);
         return key;
      } catch (UnrecoverableKeyException e) {
         throw new InvalidCertificatePasswordException();
      } catch (NoSuchAlgorithmException | KeyStoreException e) {
         throw new RuntimeException(e);
      }
   }

   private X509Certificate getCertificate(String alias, KeyStore keyStore) {
      try {
         Certificate certificate = keyStore.getCertificate(alias);
         if (certificate == null) {
            throw new CertificateNotFoundException(alias);
         }

         log.debug("Found the following certificate {}", certificate);
         return (X509Certificate)certificate;
      } catch (KeyStoreException e) {
         throw new RuntimeException(e);
      }

   }

   private String findAlias(KeyStore keyStore) {
      String alias;
      try {
         Enumeration<String> aliases = keyStore.aliases();
         // Exactly one entry is accepted: no aliases throws EmptyCertificateContainerException,
         // and a second alias throws MultipleContainerEntriesException.
         if (!aliases.hasMoreElements()) {
            throw new EmptyCertificateContainerException();
         }

         alias = aliases.nextElement();

         if (aliases.hasMoreElements()) {
            throw new MultipleContainerEntriesException();
         }
         log.info("Proceeding with alias {}..", alias);
      } catch (KeyStoreException e) {
         throw new RuntimeException(e);
      }

      return alias;
   }

   private KeyStore loadKeyStore() {
      try (InputStream is = new ByteArrayInputStream(rawKeystore)) {
         KeyStore ks = KeyStore.getInstance("PKCS12");
         ks.load(is, password);

         log.info("Successfully parsed the user-provided keystore");
         return ks;
      } catch (IOException e) {
         log.warn("Failed to load the keystore", e);
         // KeyStore.load reports a wrong password as an IOException caused by
         // UnrecoverableKeyException; any other IOException is treated as unparseable data.
         if (e.getCause() != null && e.getCause() instanceof UnrecoverableKeyException) {
            throw new InvalidCertificatePasswordException();
         } else {
            throw new MalformedCertificateException();
         }
      } catch (Exception e) {
      // Every other load failure is also reported as a malformed certificate.
      log.warn("Failed to load the keystore", e);
      throw new MalformedCertificateException();
      }
   }

   /**
    * Does nothing by default; it receives the certificate taken from the upload.
    */
   protected void onCertReplace(X509Certificate certificate) {
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("uploadCertificate", "appliance", null);
   }
}
