// Stand-in for the virtualization manager client library's vlsi.executor.NullExecutorFactory.
package com.vmware.vlsi.executor;

public class NullExecutorFactory {
}
