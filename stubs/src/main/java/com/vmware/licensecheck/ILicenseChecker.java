// Stand-in for the licence checker's interface: checks a licence key for a product against its definition files.
package com.vmware.licensecheck;

public interface ILicenseChecker {
    LicenseAttributes checkSerial(String serial, String options, String productId, String dlfPath)
            throws DLFException, SerialNumException;
}
