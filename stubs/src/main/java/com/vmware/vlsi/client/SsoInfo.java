// Stand-in for the virtualization manager client library's sign-in service details found through the lookup service.
package com.vmware.vlsi.client;

import com.vmware.vlsi.client.sso.LookupSvcFactory;
import com.vmware.vlsi.client.sso.ServiceEndpoint;
import com.vmware.vlsi.client.sso.SsoAdminFactory;

import java.security.cert.X509Certificate;

public class SsoInfo {
   private final VlsiSettings lsSettings;
   private final ServiceEndpoint stsEndpoint;
   private final VlsiSettings ssoSettings;

   public SsoInfo(VlsiSettings lsSettings, ServiceEndpoint stsEndpoint, VlsiSettings ssoSettings) {
      this.lsSettings = lsSettings;
      this.stsEndpoint = stsEndpoint;
      this.ssoSettings = ssoSettings;
   }

   public VlsiSettings getLsSettings() { return lsSettings; }
   public LookupSvcFactory getLsFactory() { return new LookupSvcFactory(); }
   public ServiceEndpoint getStsEndpoint() { return stsEndpoint; }
   public X509Certificate[] getStsCerts() { return stsEndpoint.getCerts(); }
   public VlsiSettings getSsoSettings() { return ssoSettings; }
   public SsoAdminFactory getSsoFactory() { return new SsoAdminFactory(); }
}
