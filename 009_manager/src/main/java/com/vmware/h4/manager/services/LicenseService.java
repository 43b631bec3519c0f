/*
 * Plugs the manager's RuntimeConfig into BaseLicenseService. updateRuntimeConfig stores the
 * License it is given there, and both getters convert whatever License RuntimeConfig currently
 * holds into the plain or extended API view.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.common.api.license.ExtendedLicenseInfo;
import com.vmware.h4.common.api.license.LicenseInfo;
import com.vmware.h4.common.config.License;
import com.vmware.h4.common.service.BaseLicenseService;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.spring.config.AppConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class LicenseService extends BaseLicenseService {

	@Autowired
	protected RuntimeConfig runtimeConfig;

	/**
	 * The license file directory defaults to the manager config directory when dlf.path is not
	 * set.
	 */
	public LicenseService (
			AppConfig appConfig,
			@Value("${dlf.path:/opt/vmware/h4/manager/config}") String dlfPath,
			@Value("${productId:}") String productId
	) {
		super(appConfig, dlfPath, productId);
	}

	public LicenseInfo getLicenseInfo () {
		return runtimeConfig.license().toLicenseInfo();
	}

	public ExtendedLicenseInfo getExtendedLicenseInfo () {
		return runtimeConfig.license().toExtendedLicenseInfo();
	}

	@Override
	protected void updateRuntimeConfig (License license) {
		runtimeConfig.license(license);
	}

}
