/*
 * Validates and persists a product license key. At startup initLicense reads the stored key and
 * runs it through validateLicenseKey. If that fails, it installs a runtime License with no
 * attributes and the last stored expiration date, or -1 if none is stored, and saves nothing.
 * validateLicenseKey checks the serial against the configured DLF location and product id, then
 * passes the resulting License to the subclass through updateRuntimeConfig before persisting it.
 */
package com.vmware.h4.common.service;

import com.vmware.h4.common.api.license.ExtendedLicenseInfo;
import com.vmware.h4.common.api.license.LicenseInfo;
import com.vmware.h4.common.api.license.LicenseKey;
import com.vmware.h4.common.config.License;
import com.vmware.h4.exceptions.common.FailedToValidateLicenseException;
import com.vmware.licensecheck.DLFException;
import com.vmware.licensecheck.ILicenseChecker;
import com.vmware.licensecheck.LicenseAttributes;
import com.vmware.licensecheck.LicenseChecker;
import com.vmware.licensecheck.SerialNumException;
import com.vmware.spring.config.AppConfig;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseLicenseService {

    private static final Logger log = LoggerFactory.getLogger(BaseLicenseService.class);

    private static final String LICENSE_KEY = "license.key";
    private static final String LICENSE_EXPIRATION_DATE = "license.expirationDate";

    protected final String dlfPath;
    protected final String productId;
    protected final AppConfig appConfig;
    protected final ILicenseChecker licenseChecker;

    public BaseLicenseService(AppConfig appConfig, String dlfPath, String productId) {
        super();
        this.appConfig = appConfig;
        this.dlfPath = "dir://" + dlfPath;
        this.productId = productId;
        this.licenseChecker = new LicenseChecker();
    }

    @PostConstruct
    public void initLicense() {
        this.appConfig.load();
        final String key = (String) this.appConfig.getProperty(LICENSE_KEY);
        if (StringUtils.isNotBlank(key)) {
            try {
                validateLicenseKey(new LicenseKey(key));
            } catch (FailedToValidateLicenseException e) {
                // Fall back to the last persisted expiration date of the license.
                Object storedExpirationDate = this.appConfig.getProperty(LICENSE_EXPIRATION_DATE);
                long expirationDate = storedExpirationDate == null ? -1 : Long.parseLong(storedExpirationDate.toString());
                updateRuntimeConfig(new License(key, null, expirationDate));
            }
        }
    }

    public abstract LicenseInfo getLicenseInfo();

    public abstract ExtendedLicenseInfo getExtendedLicenseInfo();

    public LicenseInfo validateLicenseKey(LicenseKey licenseKey) {
        License license;
        try {
            // A non-expiring license is recorded with expiration 0. An expiring one uses the epoch
            // milliseconds of its expiration date.
            final LicenseAttributes licenseAttributes = licenseChecker.checkSerial(licenseKey.key, null, this.productId, this.dlfPath);
            license = new License(
                    licenseKey.key,
                    licenseAttributes,
                    licenseAttributes.isExpiring() ? licenseAttributes.getExpirationDate().getTimeInMillis() : 0);
        } catch (DLFException | SerialNumException e) {
            log.error("Failed to validate license key {}. Cause: {}", licenseKey, e.getMessage());
            throw new FailedToValidateLicenseException();
        }
        // The runtime config is updated before the license is stored.
        updateRuntimeConfig(license);
        storeLicense(license);
        return license.toLicenseInfo();
    }

    protected void storeLicense(License license) {
        this.appConfig.load();
        this.appConfig.setProperty(LICENSE_KEY, license.key);
        this.appConfig.setProperty(LICENSE_EXPIRATION_DATE, license.expirationDate);
        this.appConfig.save();
    }

    /**
     * Subclass hook that installs the license into runtime state; it is called both after
     * successful validation and for the startup fallback.
     */
    protected abstract void updateRuntimeConfig(License license);
}
