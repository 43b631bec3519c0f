// Stand-in for the licence checker. The real checker is not available here, so this one refuses every key:
// no key, setting or date makes it pass.
package com.vmware.licensecheck;

public class LicenseChecker implements ILicenseChecker {
    @Override
    public LicenseAttributes checkSerial(String serial, String options, String productId, String dlfPath)
            throws DLFException, SerialNumException {
        throw new SerialNumException("The licence key cannot be validated: no licence checker is available");
    }
}
