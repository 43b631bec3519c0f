// Stand-in for the virtualization manager client library's vlsi.util.LoggingInvocationInterceptor.
package com.vmware.vlsi.util;

public class LoggingInvocationInterceptor {
}
