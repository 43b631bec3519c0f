// Stand-in for the virtualization manager client library's vim.vmomi.client.http.ThumbprintVerifier.
package com.vmware.vim.vmomi.client.http;

public class ThumbprintVerifier {
}
