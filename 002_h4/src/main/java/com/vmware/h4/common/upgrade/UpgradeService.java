/*
 * Wraps the upgrade.py script as subprocess calls. Each query or setting runs the script with a 30
 * second limit and reads its stdout as JSON into the requested type. The upgrade itself streams
 * its output through UpgradePumpThread under a four hour limit. Any non-zero exit is treated as
 * ApiError JSON on stdout and rethrown as the matching server exception. The repository type is
 * not stored by the script; it is inferred by comparing the stored URL with the CD-ROM URL and
 * with the online URL built from the current branch.
 */
package com.vmware.h4.common.upgrade;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.http.UriHelper;
import com.vmware.subprocess.ShellResult;
import com.vmware.subprocess.Subprocess;
import com.vmware.va.upgrade.AvailableUpgrades;
import com.vmware.va.upgrade.CurrentVersion;
import com.vmware.va.upgrade.RepositoryConfig;
import com.vmware.va.upgrade.RepositoryType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeService {
   private static final Logger log = LoggerFactory.getLogger(UpgradeService.class);

   public static final String UPGRADE = "/opt/vmware/h4/bin/upgrade.py";
   public static final String DEFAULT_REPO_URL = "https://repo.example/vcav/";
   public static final String CDROM_URL = "file:///mnt/cdrom/update/dnf/";
   public static final long UPGRADE_TIMEOUT = 4 * 60 * 60 * 1000L; // 4 hour safety timeout

   protected final ObjectMapper lenientMapper = new ObjectMapper()
         // ignore unknown properties in upgrade.py output
         .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
         // accept case-insensitive properties, enums and values
         .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
         .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true)
         .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_VALUES, true);
   protected final GenericServerExceptionProvider apiErrorDeserializer;

   public UpgradeService(GenericServerExceptionProvider apiErrorDeserializer) {
      this.apiErrorDeserializer = apiErrorDeserializer;
   }

   public CurrentVersion getCurrentVersion() {
      return execute(CurrentVersion.class, UPGRADE, "--disable-logging", "current-version");
   }

   /**
    * This makes two script calls, get-url and then current-version inside onlineUrl. With current
    * branch "b", a stored URL of DEFAULT_REPO_URL + "b" is ONLINE, while a URL for any other
    * branch falls to CUSTOM.
    */
   public RepositoryConfig getRepoConfig() {
      String repositoryUrl = execute(RepositoryConfig.class, UPGRADE, "--disable-logging", "get-url").url;
      if (CDROM_URL.equals(repositoryUrl)) {
         return new RepositoryConfig(RepositoryType.CDROM, repositoryUrl);
      } else if (onlineUrl().equals(repositoryUrl)) {
         return new RepositoryConfig(RepositoryType.ONLINE, repositoryUrl);
      } else {
         return new RepositoryConfig(RepositoryType.CUSTOM, repositoryUrl);
      }
   }

   public void setRepoConfig(RepositoryConfig config) {
      String repoUrl;
      // ONLINE ignores config.url and always rebuilds the URL from the current branch; CUSTOM and
      // any other non-CDROM type use config.url as given.
      switch (config.type) {
         case ONLINE:
            repoUrl = onlineUrl();
            break;
         case CDROM:
            repoUrl = CDROM_URL;
            break;
         default:
            repoUrl = config.url;
      }

      // The CD-ROM value is a fixed file URL and is not checked. Any other URL must be accepted by
      // mkUrl, or BadUserInput naming repoUrl is thrown before the script runs.
      if (config.type != RepositoryType.CDROM) {
         try {
            UriHelper.mkUrl(repoUrl);
         } catch (Exception e) {
            throw new BadUserInput("repoUrl", repoUrl);
         }
      }

      // Runs under sudo. The parsed result is discarded, but a non-zero exit still throws through
      // fail.
      execute(RepositoryConfig.class, "/usr/bin/sudo", UPGRADE, "--disable-logging", "set-url", repoUrl);
   }

   public AvailableUpgrades checkUpgrades() {
      return execute(AvailableUpgrades.class, "/usr/bin/sudo", UPGRADE, "--disable-logging", "check-upgrades");
   }

   /**
    * Each output line goes to an UpgradePumpThread bound to this execution, and that thread
    * supplies the job's progress. If the launch fails, the error is logged and replaced by a
    * generic server exception. A non-zero exit is mapped from stdout by fail.
    */
   public void applyUpdates(String branch, JobExecution<Void> execution) {
      ShellResult result;
      try {
         result = Subprocess.exec(null, UPGRADE_TIMEOUT, null, null,
               (in, out) -> new UpgradePumpThread(execution, in, out),
               null,
               "/usr/bin/sudo", UPGRADE, "upgrade", branch);
      } catch (Exception e) {
         log.error("Upgrade invocation failure", e);
         throw new GenericServerException();
      }

      log.info("upgrade.py exit code: {}", result.getExitCode());
      log.trace("Upgrade stdout: {}", result.getStdout());

      if (result.getExitCode() == 0) {
         log.info("Upgrade successful!");
      } else {
         fail(result.getStdout());
      }
   }

   public Manifest getManifest() {
      return execute(Manifest.class, "/usr/bin/sudo", UPGRADE, "--disable-logging", "manifest");
   }

   /**
    * Every call runs current-version again. The result is DEFAULT_REPO_URL followed directly by
    * the branch, with no separator added.
    */
   protected String onlineUrl() {
      CurrentVersion version = getCurrentVersion();
      return DEFAULT_REPO_URL + version.branch;
   }

   /**
    * args holds the full command line, program first. The result is null only if the script prints
    * a JSON null.
    */
   protected <T> T execute(Class<T> cls, String... args) {
      try {
         log.info("Executing upgrade command: {}", Arrays.toString(args));
         ShellResult result = Subprocess.exec(null, 30_000, null, null, args);

         // stderr is only logged; the outcome depends on the exit code alone.
         if (StringUtils.isNotBlank(result.getStderr().trim())) {
            log.warn("stderr: " + result.getStderr());
         }

         if (result.getExitCode() == 0) {
            log.debug("Response: {}", result.getStdout());
            return lenientMapper.readValue(result.getStdout(), cls);
         } else {
            fail(result.getStdout());
            // Never reached, because fail always throws; the return is there only to satisfy the
            // compiler.
            return null;
         }
      } catch (RuntimeException e) {
         throw e;
      } catch (Exception e) {
         throw new RuntimeException("Unhandled exception during upgrade!", e);
      }
   }

   /**
    * Always throws. The fault is thrown after the try block, because throwing it inside would let
    * the catch turn it into a generic exception. If parsing or mapping fails, the raw output is
    * logged and a generic server exception is thrown instead.
    */
   protected void fail(String errorJson) {
      GenericServerException fault;
      try {
         ApiError error = lenientMapper.readValue(errorJson, ApiError.class);
         fault = apiErrorDeserializer.get(error);
      } catch (Exception e) {
         log.error("upgrade.py's output is not a valid ApiError: {}", errorJson, e);
         throw new GenericServerException();
      }
      throw fault;
   }

   /**
    * Target of the manifest command's JSON. releases is keyed by whatever names the script emits.
    */
   public static class Manifest {
      public final String comment;
      public final String latest;
      public final Map<String, ReleaseInfo> releases;

      @JsonCreator
      public Manifest(@JsonProperty("comment") String comment,
            @JsonProperty("latest") String latest,
            @JsonProperty("releases") Map<String, ReleaseInfo> releases) {
         this.comment = comment;
         this.latest = latest;
         this.releases = releases;
      }

      public static class ReleaseInfo {
         public final String latestVersion;
         public final String label;
         public final String updateUrl;
         public final String preUpgrade;
         public final String eula;
         public final List<String> supportedVersions;

         /**
          * JSON snake_case names map to camelCase fields; note that "preupgrade" has no
          * underscore.
          */
         @JsonCreator
         public ReleaseInfo(
               @JsonProperty("latest_version") String latestVersion,
               @JsonProperty("label") String label,
               @JsonProperty("update_url") String updateUrl,
               @JsonProperty("preupgrade") String preUpgrade,
               @JsonProperty("eula") String eula,
               @JsonProperty("supported_versions") List<String> supportedVersions) {
            this.latestVersion = latestVersion;
            this.label = label;
            this.updateUrl = updateUrl;
            this.preUpgrade = preUpgrade;
            this.eula = eula;
            this.supportedVersions = supportedVersions;
         }
      }
   }
}
