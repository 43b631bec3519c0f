/*
 * Gives the shared vSphere UI plugin installer this server's about info, runtime config and server
 * type, and opens authenticated connections to a registered VC for it. withVc derives settings
 * from the injected template, sets the host from the registration's service URL and pins TLS to
 * the registration's first certificate. It then logs in with the runtime SSO admin credentials and
 * runs the callback on a connection acquired from the factory.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.common.api.AboutInfo;
import com.vmware.h4.common.api.SsoCredentials;
import com.vmware.h4.common.service.BaseVsphereUiPluginInstaller;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.resource.ResourceFactory;
import com.vmware.util.HashUtil;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.http.ShaThumbprintVerifier;
import com.vmware.vlsi.client.sso.explorer.VcRegistration;
import com.vmware.vlsi.client.vc.CredentialsVcAuth;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.Base64;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VspherePluginInstaller extends BaseVsphereUiPluginInstaller {
   protected @Autowired RuntimeConfig runtimeConfig;
   protected @Autowired DiagnosticsService diagnosticsService;

   protected @Autowired @Qualifier("vcFactory") ResourceFactory<VcConnection, VlsiSettings> vcFactory;
   protected @Autowired @Qualifier("vcTemplate") VlsiSettings vcTemplate;

   @Override
   protected AboutInfo getAboutInfo() {
      return diagnosticsService.aboutInfo();
   }

   @Override
   protected <R> R withVc(VcRegistration vcReg, Function<VcConnection, R> callback) {
      VlsiSettings vcSettings = vcTemplate;

      vcSettings = vcSettings.setHttpSettings(vcSettings.getHttpSettings().setHost(vcReg.getServiceUrl().getHost()));

      // Only the first trust entry is used: it is Base64-decoded to certificate bytes, and their
      // SHA-512 hash becomes the expected thumbprint. An empty array throws
      // ArrayIndexOutOfBoundsException.
      String trust = vcReg.getSslTrust()[0];
      byte[] encodedCert = Base64.getDecoder().decode(trust);
      HashUtil hashUtil = new HashUtil();
      ThumbprintVerifier verifier = new ShaThumbprintVerifier(hashUtil.sha512(encodedCert), hashUtil);
      vcSettings = vcSettings.setSslContext(null, verifier);

      SsoCredentials ssoCredentials = runtimeConfig.ssoAdminCredentials();
      vcSettings = vcSettings.setAuthenticator(new CredentialsVcAuth(ssoCredentials.ssoUser, ssoCredentials.ssoPassword, null));

      // try-with-resources closes the connection once the callback returns or throws, so the
      // callback's result must not depend on vc staying open.
      try (VcConnection vc = vcFactory.acquire(vcSettings)) {
         return callback.apply(vc);
      }
   }

   @Override
   public RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
   }

   @Override
   protected String getServerType() {
      return "H4_MANAGER";
   }
}
