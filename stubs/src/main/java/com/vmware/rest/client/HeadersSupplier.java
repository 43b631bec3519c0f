// Stand-in for the REST client library's HeadersSupplier: gives the headers of a request that names none.
package com.vmware.rest.client;

import java.util.List;
import java.util.Map;

@FunctionalInterface
public interface HeadersSupplier {
    /** A new, modifiable map on every call. */
    Map<String, List<String>> get();
}
