// Stand-in for the virtualization manager client library's vlsi.client.sso.tokenstore.TokenInfo.
package com.vmware.vlsi.client.sso.tokenstore;

public class TokenInfo {
}
