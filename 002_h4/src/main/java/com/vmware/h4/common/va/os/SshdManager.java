package com.vmware.h4.common.va.os;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.api.SshHostInfo;
import com.vmware.h4.common.api.SshHostKey;
import com.vmware.h4.common.api.SshTrustInfo;
import com.vmware.h4.common.api.backup.SshPublicKey;
import com.vmware.h4.exceptions.FailedToRetrieveSshHostKeysException;
import com.vmware.h4.exceptions.common.SshHostAlreadyTrustedException;
import com.vmware.subprocess.BadExitCodeException;
import com.vmware.subprocess.ShellResult;
import com.vmware.subprocess.Subprocess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for managing sshd service in H4.
 */
public class SshdManager {
    private static final Logger log = LoggerFactory.getLogger(SshdManager.class);

    private static final String SUDO = "/usr/bin/sudo";

    /**
     * Helper script in H4 for enabling or disabling sshd service.
     */
    private static final String CONFIGURE_SSHD_SCRIPT = "/opt/vmware/h4/bin/configure-sshd";

    /**
     * Helper script for retrieving and regenerating the SSH public key.
     */
    protected static final String SSH_KEYGEN_HELPER = "/opt/vmware/h4/bin/ssh_keygen_helper.py";

    /**
     * Script for managing the list of trusted SSH hosts.
     */
    protected static final String SSH_KNOWN_HOSTS_MANAGER = "/opt/vmware/h4/bin/ssh_known_hosts_manager.py";

    /**
     * Own mapper with default settings, used for every JSON result and for Void type checks in
     * this class.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Gets whether sshd service is enabled and its current status.
     *
     * @return The enabled flag and the status of the sshd service.
     * @throws GenericServerException Thrown when a failure occurs if it is unable to determine whether sshd is enabled.
     */
    public SshdStatus getSshdStatus() {
        try {
            final ShellResult isEnabledResult = Subprocess.exec(
                60000L, SUDO, CONFIGURE_SSHD_SCRIPT, "is-enabled");
            // Only "\n" is removed, so the output must be exactly "enabled" or "disabled" after
            // that. Anything else, including empty output or a trailing "\r", ends in
            // GenericServerException.
            final String isEnabledStdout = isEnabledResult.getStdout().replace("\n", "");

            final boolean isEnabled;
            switch (isEnabledStdout) {
                case "enabled":
                    isEnabled = true;
                    break;
                case "disabled":
                    isEnabled = false;
                    break;
                default:
                    log.error("Unable to determine whether sshd is enabled. Unexpected output: {} from command {}",
                        isEnabledStdout, CONFIGURE_SSHD_SCRIPT);
                    // Unchecked, so the IOException handler below does not catch it and it reaches
                    // the caller as is.
                    throw new GenericServerException();
            }

            // Status is queried only once the enabled state has been parsed. Its text is returned
            // verbatim apart from newlines.
            final ShellResult statusResult = Subprocess.exec(
                60000L, SUDO, CONFIGURE_SSHD_SCRIPT, "status");
            final String statusStdout = statusResult.getStdout().replace("\n", "");

            return new SshdStatus(isEnabled, statusStdout);
        } catch (IOException e) {
            log.error("Failed to get status of sshd because of", e);
            throw new GenericServerException(e);
        }
    }

    /**
     * Sets sshd service to be enabled or disabled.
     *
     * @param enable true for bringing up sshd service,false for disabling sshd service.
     * @throws GenericServerException Thrown when a failure occurs if it is unable to set the state of sshd.
     */
    public void configureSshd(boolean enable) {
        final String configureSshdScriptOperation = enable ? "enable" : "disable";
        try {
            Subprocess.exec(60000L, SUDO, CONFIGURE_SSHD_SCRIPT, configureSshdScriptOperation);
        } catch (IOException e) {
            log.error("Failed to {} sshd service because of", configureSshdScriptOperation, e);
            throw new GenericServerException(e);
        }
    }

    /**
     * Get the current SSH Public Key.
     *
     * @return The current SSH Public Key
     */
    public SshPublicKey getSshPublicKey() {
        // Unlike the configure-sshd calls, the key and known-hosts helpers are run directly,
        // without sudo.
        return execute(List.of(SSH_KEYGEN_HELPER, "get"), SshPublicKey.class);
    }

    /**
     * Regenerate a new SSH Public Key and set it to be used by the system.
     */
    public void regenerateSshPublicKey() {
        execute(List.of(SSH_KEYGEN_HELPER, "regenerate"));
    }

    /**
     * Scan an SSH host, and retrieve its public SSH keys. This is typically done before trusting a host.
     *
     * @param sshHostInfo host information about the host to scan
     * @return the public SSH keys of the host
     */
    public SshTrustInfo scanHost(SshHostInfo sshHostInfo) {
        try {
            List<String> cmd = new ArrayList<>(List.of(SSH_KNOWN_HOSTS_MANAGER, "scan", sshHostInfo.host));
            // The port is passed only when set. Otherwise the script picks its own.
            if (sshHostInfo.port != null) {
                cmd.add("--port");
                cmd.add(sshHostInfo.port.toString());
            }

            SshTrustInfo result = execute(cmd, SshTrustInfo.class);
            result = result.withHostInfo(sshHostInfo);

            return result;
        } catch (Exception e) {
            throw new FailedToRetrieveSshHostKeysException(sshHostInfo);
        }
    }

    /**
     * Add one host to the list of trusted SSH hosts.
     *
     * @param sshTrustInfo host's SSH public keys to add to list of trusted SSH hosts
     */
    public void trustHost(SshTrustInfo sshTrustInfo) {
        // Duplicates are matched on host only. The same host on a different port is also rejected,
        // and the message shows the stored host, with its port when one is known.
        List<SshTrustInfo> trustedHosts = trustedHosts();
        for (SshTrustInfo trustedHost : trustedHosts) {
            if (trustedHost.hostInfo.host.equals(sshTrustInfo.hostInfo.host)) {
                throw new SshHostAlreadyTrustedException(trustedHost.hostInfo.port == null ? trustedHost.hostInfo.host : trustedHost.hostInfo.host + ":" + trustedHost.hostInfo.port);
            }
        }

        StringBuilder contentToAppendToKnownHosts = new StringBuilder();
        // Writes one line per key. With no keys, stdin is empty.
        for (SshHostKey sshHostKey : sshTrustInfo.keys) {

            // A null port or port 22 writes the bare host. Any other port uses the known_hosts
            // form [host]:port. For example, host h, port 2222 and ssh-ed25519 give "[h]:2222
            // ssh-ed25519 <key>\n".
            if (sshTrustInfo.hostInfo.port != null && sshTrustInfo.hostInfo.port != 22) {
                contentToAppendToKnownHosts.append("[");
                contentToAppendToKnownHosts.append(sshTrustInfo.hostInfo.host);
                contentToAppendToKnownHosts.append("]");
                contentToAppendToKnownHosts.append(":");
                contentToAppendToKnownHosts.append(sshTrustInfo.hostInfo.port);
            } else {
                contentToAppendToKnownHosts.append(sshTrustInfo.hostInfo.host);
            }
            contentToAppendToKnownHosts.append(" ");
            contentToAppendToKnownHosts.append(sshHostKey.keyType);
            contentToAppendToKnownHosts.append(" ");
            contentToAppendToKnownHosts.append(sshHostKey.key);
            contentToAppendToKnownHosts.append("\n");

        }

        // Note: stdin is newline delimited, where each line is of the form '<host> <key_type> <public_key>\n'
        execute(List.of(SSH_KNOWN_HOSTS_MANAGER, "add"), contentToAppendToKnownHosts.toString(), objectMapper.constructType(Void.class));
    }

    /**
     * Remove one host from the list of trusted SSH hosts.
     *
     * @param sshHostInfo host information about the host to remove.
     */
    public void untrustHost(SshHostInfo sshHostInfo) {
        List<String> cmd = new ArrayList<>(List.of(SSH_KNOWN_HOSTS_MANAGER, "remove", sshHostInfo.host));
        if (sshHostInfo.port != null) {
            cmd.add("--port");
            cmd.add(sshHostInfo.port.toString());
        }

        // As in scanHost, the port argument is present only when the port is set.
        execute(cmd);
    }

    /**
     * List the list of trusted SSH hosts.
     *
     * @return the list of trusted SSH hosts
     */
    public List<SshTrustInfo> trustedHosts() {
        // The script's stdout must be a JSON array of SshTrustInfo objects.
        return execute(List.of(SSH_KNOWN_HOSTS_MANAGER, "get"), listOf(SshTrustInfo.class));
    }

    protected JavaType listOf(Class<?> cls) {
        return objectMapper.getTypeFactory().constructCollectionType(List.class, cls);
    }

    /**
     * Void makes the shared execute skip parsing stdout.
     */
    protected void execute(List<String> args) {
        execute(args, objectMapper.constructType(Void.class));
    }

    protected <T> T execute(List<String> args, Class<T> cls) {
        return execute(args, objectMapper.constructType(cls));
    }

    protected <T> T execute(List<String> cmd, JavaType javaType) {
        return execute(cmd, null, javaType);
    }

    /**
     * stdin is fed to the process. A null stdin, as passed by the three-argument overload, sends
     * none.
     */
    protected <T> T execute(List<String> cmd, String stdin, JavaType javaType) {
        try {
            ShellResult result = Subprocess.exec(
                    0,
                    stdin,
                    null,
                    cmd.toArray(new String[0])
            );

            // Output is logged only when it is not blank. stderr is logged at warn even when the
            // command succeeds.
            if (!"".equals(result.getStdout().trim())) {
                log.debug("{} stdout: {}", String.join(" ", cmd), result.getStdout());
            }
            if (!"".equals(result.getStderr().trim())) {
                log.warn("{} stderr: {}", String.join(" ", cmd), result.getStderr());
            }

            if (Void.class.equals(javaType.getRawClass())) {
                return null;
            } else {
                return objectMapper.readValue(result.getStdout(), javaType);
            }
        } catch (BadExitCodeException e) {
            log.debug("exit code = {}", e.shellResult.getExitCode());
            log.debug("stdout = {} ", e.shellResult.getStdout());
            log.debug("stderr = {} ", e.shellResult.getStderr());
            throw new GenericServerException();
        } catch (IOException e) {
            // JSON parse failures are IOExceptions too, so a malformed result also lands here.
            throw new GenericServerException();
        }
    }

    /**
     * Immutable pair of the enabled flag and the raw status text from getSshdStatus.
     */
    public static class SshdStatus {
        /**
         * True if the sshd service is enabled, false otherwise.
         */
        public final boolean enabled;
        /**
         * The current status of the sshd service (e.g "active (running) since Mon 2020-02-10 14:23:16 UTC; 21h ago").
         */
        public final String status;

        public SshdStatus(final boolean enabled, final String status) {
            this.enabled = enabled;
            this.status = status;
        }
    }

}
