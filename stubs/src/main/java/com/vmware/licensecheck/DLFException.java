// Stand-in for the licence checker's exception: the licence definition files could not be used.
package com.vmware.licensecheck;

public class DLFException extends Exception {
    public DLFException(String message) {
        super(message);
    }
}
