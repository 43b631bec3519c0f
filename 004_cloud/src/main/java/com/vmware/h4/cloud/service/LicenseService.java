/*
 * Serves license information from the runtime configuration instead of from the base service. Both
 * getters read runtimeConfig.license(), and updateRuntimeConfig stores a License handed over by
 * BaseLicenseService into that same configuration.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.common.api.license.ExtendedLicenseInfo;
import com.vmware.h4.common.api.license.LicenseInfo;
import com.vmware.h4.common.config.License;
import com.vmware.h4.common.service.BaseLicenseService;
import com.vmware.spring.config.AppConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class LicenseService extends BaseLicenseService {

   @Autowired
   protected RuntimeConfig runtimeConfig;

   public LicenseService(AppConfig appConfig,
                         @Value("${dlf.path:/opt/vmware/h4/cloud/config}") String dlfPath,
                         @Value("${productId:}") String productId) {
      // The license file directory and the product id come from properties and are passed to the
      // base class unchanged.
      super(appConfig, dlfPath, productId);
   }

   @Override
   public LicenseInfo getLicenseInfo() {
      return runtimeConfig.license().toLicenseInfo();
   }

   @Override
   public ExtendedLicenseInfo getExtendedLicenseInfo() {
      return runtimeConfig.license().toExtendedLicenseInfo();
   }

   @Override
   protected void updateRuntimeConfig(License license) {
      runtimeConfig.license(license);
   }

}
