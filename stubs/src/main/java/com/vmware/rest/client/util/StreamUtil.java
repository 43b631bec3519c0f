// Stand-in for the REST client library's StreamUtil: copies a stream to another.
package com.vmware.rest.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {

    private StreamUtil() {
    }

    /** Copies everything from in to out; closes neither. Returns the number of bytes copied. */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }
}
