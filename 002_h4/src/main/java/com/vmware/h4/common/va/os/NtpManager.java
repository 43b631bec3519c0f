package com.vmware.h4.common.va.os;

import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.subprocess.BadExitCodeException;
import com.vmware.subprocess.ShellResult;
import com.vmware.subprocess.Subprocess;
import com.vmware.va.exceptions.InvalidAddressException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for managing NTP servers used by VR.
 */
public class NtpManager {
    private static final Logger log = LoggerFactory.getLogger(NtpManager.class);

    private static final String SUDO = "/usr/bin/sudo";

    /**
     * Helper script in VR for configuring the list of NTP servers used by the VR
     */
    private static final String CONFIGURE_NTP_SCRIPT = "/opt/vmware/h4/bin/configure-ntp.py";

    /**
     * Gets the list of NTP servers that are currently configured.
     *
     * @return A list of NTP servers that are currently configured.
     * @throws GenericServerException Thrown when a failure occurs if it is unable to retrieve the list of NTP servers.
     */
    public List<String> getNtpServers() {
        try {
            // Any IOException from running the script, including one for a failed run, is reported
            // as a GenericServerException with no cause.
            final ShellResult cmdResult = Subprocess.exec(SUDO, CONFIGURE_NTP_SCRIPT, "get");
            // Newlines are deleted rather than turned into separators, so only spaces or tabs left
            // in the output split entries. For example, "a b\n" gives [a, b]. Empty output gives a
            // one-element list holding "". Each whitespace character splits on its own, so two
            // spaces in a row produce an empty entry.
            final String cmdStdOut = cmdResult.getStdout().replaceAll("\n", "");
            final String[] ntpServers = cmdStdOut.split("\\s");
            // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
            return Arrays.asList(ntpServers);
        } catch (IOException e) {
            log.error("Unable to retrieve list of NTP servers currently configured because of", e);
            throw new GenericServerException();
        }
    }


    /**
     * Configures the VA to use the list of provided NTP servers.
     *
     * @param ntpServers A list of servers that represent IP addresses, fully qualified domain names.
     * @throws InvalidAddressException Thrown if any of the specified addresses are not valid IPv4 addresses, IPv6 addresses or FQDN.
     * @throws GenericServerException Thrown when a failure occurs if it is unable to set to the list of NTP servers.
     */
    public void configureNtpServers(final List<String> ntpServers) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and addAll
        // on it would throw UnsupportedOperationException.
        final List<String> args = new ArrayList<>(Arrays.asList(SUDO, CONFIGURE_NTP_SCRIPT, "set"));
        // Each server becomes its own argument, in the order given.
        args.addAll(ntpServers);
        try {
            Subprocess.exec(args.toArray(String[]::new));
        } catch (BadExitCodeException badExitCode) {
            // Exit code 2 from the script means it rejected an address. Every other failing exit
            // maps to GenericServerException.
            int EXIT_CODE_INVALID_ADDRESSES = 2;
            if (badExitCode.shellResult.getExitCode() == EXIT_CODE_INVALID_ADDRESSES) {
                log.error("One of the addresses provided: {} is not a valid IPv4 address, IPv6 address or FQDN.", ntpServers);
                // The exception carries the whole list, not the one rejected entry.
                throw new InvalidAddressException(ntpServers);
            } else {
                log.error("{} set {} failed with an unrecognized exit code: {}, stderr: {}",
                    CONFIGURE_NTP_SCRIPT, args, badExitCode.shellResult.getExitCode(), badExitCode.shellResult.getStderr());
                throw new GenericServerException();
            }
        } catch (IOException e) {
            log.error("Unable to configure NTP servers because of", e);
            throw new GenericServerException();
        }
    }

}
