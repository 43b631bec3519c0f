/*
 * Lists the two SFTP login kinds, one password-based and one key-based.
 */
package com.vmware.h4.common.api.backup;

public enum FileServerAuthentication {
    SFTP_PASSWORD,
    SFTP_KEY
}
