// Stand-in for the virtualization manager client library's vlsi.client.sso.SsoAdminServiceAuthenticator.
package com.vmware.vlsi.client.sso;

public class SsoAdminServiceAuthenticator {
}
