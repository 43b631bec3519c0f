package com.vmware.h4.common.diagnostics;

import com.vmware.h4.common.job.JobExecutionPumpThread;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.spring.security.RandomUtil;
import com.vmware.subprocess.BadExitCodeException;
import com.vmware.subprocess.ShellResult;
import com.vmware.subprocess.Subprocess;
import com.vmware.util.HashUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.tomcat.util.http.fileupload.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class is responsible for support bundle generation and accessing support bundle information.
 */

public abstract class SupportBundleService {
   private final static Logger log = LoggerFactory.getLogger(SupportBundleService.class);

   public static final String SUDO = "/usr/bin/sudo";

   public static final String SUPPORT_BUNDLE_SCRIPT = "/opt/vmware/h4/bin/support-bundle.py";

   protected final String service;
   @Autowired protected RandomUtil randomUtil;
   protected final String supportFolder;
   protected final long timeout;

   public SupportBundleService(String supportFolder, long timeout, String service) {
      this.supportFolder = supportFolder;
      this.timeout = timeout;
      this.service = service;
   }

   /**
    * Gets bundle folder.
    *
    * @param bundleId bundle id
    * @return file referencing the bundle
    */
   public File getBundleFolder(UUID bundleId) {
      // Only builds the path supportFolder/<bundleId>. Nothing is created or checked on disk here.
      return new File(supportFolder, bundleId.toString());
   }

   /**
    * Removes bundle files from disk.
    *
    * @param bundleId bundle in question
    */
   public void deleteBundle(UUID bundleId) {
      File dir = getBundleFolder(bundleId);

      try {
         // Deletes the bundle folder and everything under it. An I/O failure is rethrown unchecked
         // so callers need no throws clause.
         FileUtils.deleteDirectory(dir);
      } catch (IOException e) {
         throw new RuntimeException("Could not remove support bundle from disk", e);
      }
   }

   /**
    * Calculates SHA512 for a give file.
    *
    * @param file file to checksum
    * @param hashUtil formatter
    * @return formatted SHA-512 hash string
    * @throws IOException if the file cannot be read
    */
   public String sha(File file, HashUtil hashUtil) throws IOException {
      try (InputStream is = Files.newInputStream(file.toPath())) {
         // The file is streamed through SHA-512 rather than read whole, and try-with-resources
         // closes the stream even when hashing fails.
         return hashUtil.formatHash("SHA-512", DigestUtils.sha512(is));
      }
   }

   /**
    * Provide a list of {@link ThreadConfigurer} to configure threads spawned site support bundle generation.
    *
    * @return the set of thread configurer for site support bundle generation
    */
   public abstract List<Class<? extends ThreadConfigurer<?>>> threadConfigurers();

   /**
    * Generates support bundle for bundle id.
    *
    * @param bundleId bundle in question
    */
   public <R> void generate(UUID bundleId, JobExecution<R> jobExecution) {

      log.debug("Generating support bundle {}", bundleId);

      // Initialized once here so the stdout and stderr pump threads share the same configurer
      // instances.
      List<ThreadConfigurer<?>> threadConfigurers = ThreadConfigurer.initializeAll(threadConfigurers());

      try {
         // Exit code 0 is the only accepted one; any other raises BadExitCodeException. The script
         // gets service, supportFolder and bundleId as arguments, the same values getBundlePath
         // uses to name the archive.
         ShellResult result = Subprocess.exec(
               0,                                                  // allowable exit codes
               timeout,                                      // timeout
               null,                                               // stdin file (none)
               null,                                               // stdout file (none)
               (in, out) ->
                     new JobExecutionPumpThread<>(in, out, jobExecution, threadConfigurers),
               (in, out) ->
                     new JobExecutionPumpThread<>(in, out, jobExecution, threadConfigurers),
               SUPPORT_BUNDLE_SCRIPT,                              // command to execute
               service,
               supportFolder,
               bundleId.toString());
         // Output is logged only when it holds more than whitespace.
         if (!"".equals(result.getStdout().trim())) {
            log.debug("support-bundle.py stdout: {}", result.getStdout());
         }
         if (!"".equals(result.getStderr().trim())) {
            log.warn("support-bundle.py stderr: {}", result.getStderr());
         }
      }catch (BadExitCodeException e) {
         // The failing exit code and output are logged, then the original exception is rethrown
         // unchanged so callers still see the shell result.
         log.debug("Unable to generate support bundle.");
         log.debug("Exit code = {}", e.shellResult.getExitCode());
         log.debug("stdout = {} ", e.shellResult.getStdout());
         log.debug("stderr = {} ", e.shellResult.getStderr());
         throw e;
      } catch (IOException e) {
         // Launch or I/O errors are rethrown unchecked.
         throw new RuntimeException(e);
      }
   }

   /**
    * Calculates path to the bundle archive.
    *
    * @param bundleId bundle in question
    * @return bundle archive path
    */
   public File getBundlePath(UUID bundleId) {
      File dir = getBundleFolder(bundleId);
      // For service "manager", the archive sits at
      // <supportFolder>/<bundleId>/manager-<bundleId>.tar.bz2.
      return new File(dir, service + "-" + bundleId + ".tar.bz2");
   }

   /**
    * Tunnel bundle folder.
    *
    * @param bundleId bundle in question
    * @return the tunnel sub-folder, created if missing
    */
   public File getTunnelBundleFolder(UUID bundleId) {
      return getBundleSubFolder(bundleId, "tunnel");
   }

   /**
    * Runtime bundle folder.
    *
    * @param bundleId bundle in question
    * @return the runtime sub-folder, created if missing
    */
   public File getRuntimeBundleFolder(UUID bundleId) {
      return getBundleSubFolder(bundleId, "runtime");
   }

   /**
    * Creates sub-folder for common bundle folder.
    *
    * @param bundleId bundle in question
    * @param folderName name of the sub-folder
    * @return the sub-folder
    */
   protected File getBundleSubFolder(UUID bundleId, String folderName) {
      File dir = new File(getBundleFolder(bundleId), folderName);
      try {
         // mkdirs returns false when the folder already exists, so isDirectory separates that case
         // from a real failure. Repeat calls return the same folder.
         if (!dir.mkdirs()) {
            if (!dir.isDirectory()) {
               throw new IOException("Directory " + dir + " not created successfully");
            }
         }
         return dir;
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }
}
