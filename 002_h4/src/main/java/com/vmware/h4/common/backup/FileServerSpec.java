package com.vmware.h4.common.backup;

import com.vmware.h4.common.api.backup.FileServerAuthentication;

/**
 * The remote file server a backup is uploaded to or deleted from: its URL, the user and the
 * secret (a password or a private key, as authentication says).
 */
public class FileServerSpec {
    public final String url;
    public final String username;
    public final String password;
    public final FileServerAuthentication authentication;

    public FileServerSpec(String url, String username, String password, FileServerAuthentication authentication) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.authentication = authentication;
    }

    @Override
    public String toString() {
        // the secret is never shown
        return "FileServerSpec{url='" + url + "', username='" + username + "', authentication=" + authentication + '}';
    }
}
