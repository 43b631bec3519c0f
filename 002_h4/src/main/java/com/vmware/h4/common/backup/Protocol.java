package com.vmware.h4.common.backup;

import com.vmware.h4.exceptions.common.backup.UnsupportedFileStreamingProtocolException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supported protocols for H4 appliance to use when uploading files
 */
public enum Protocol {
    SFTP;

    private static final Logger log = LoggerFactory.getLogger(Protocol.class);

    public static Protocol determineProtocol(String fileServerUrl) {
        if (fileServerUrl.startsWith("sftp://")) {
            return SFTP;
        } else {
            log.error("Unsupported protocol {}", fileServerUrl);
            throw new UnsupportedFileStreamingProtocolException();
        }
    }
}
