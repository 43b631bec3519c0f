// Stand-in for the licence checker's exception: the licence key is not accepted.
package com.vmware.licensecheck;

public class SerialNumException extends Exception {
    public SerialNumException(String message) {
        super(message);
    }
}
