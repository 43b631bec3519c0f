// Stand-in for the virtualization manager client library's vlsi.util.ExceptionConverterInterceptor.
package com.vmware.vlsi.util;

public class ExceptionConverterInterceptor {
}
