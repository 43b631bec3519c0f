// Stand-in for the licence checker's result: the attributes of an accepted licence key. The stand-in
// checker never accepts a key, so nothing builds one at run time.
package com.vmware.licensecheck;

import java.util.Calendar;

public class LicenseAttributes {
    private final String licenseEdition;
    private final String licenseVersion;
    private final int count;
    private final Calendar expirationDate;

    public LicenseAttributes(String licenseEdition, String licenseVersion, int count, Calendar expirationDate) {
        this.licenseEdition = licenseEdition;
        this.licenseVersion = licenseVersion;
        this.count = count;
        this.expirationDate = expirationDate;
    }

    public String getLicenseEdition() {
        return licenseEdition;
    }

    public String getLicenseVersion() {
        return licenseVersion;
    }

    public int getCount() {
        return count;
    }

    public Calendar getExpirationDate() {
        return expirationDate;
    }

    public boolean isExpiring() {
        return expirationDate != null;
    }

    public boolean isExpired() {
        return isExpiring() && expirationDate.before(Calendar.getInstance());
    }
}
