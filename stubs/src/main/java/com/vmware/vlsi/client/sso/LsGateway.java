// Stand-in for the virtualization manager client library's lookup service gateway: finds the sign-in service and registered services.
package com.vmware.vlsi.client.sso;

import com.vmware.vim.binding.lookup.version.version1_5;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vlsi.client.SimpleContext;
import com.vmware.vlsi.client.SsoInfo;
import com.vmware.vlsi.client.http.SingleThumbprintVerifier;
import com.vmware.vlsi.sim.Lookup;
import com.vmware.vlsi.sim.Sim;

import java.net.URI;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class LsGateway {
   private final URI url;
   private final String thumbprint;
   private final String version;
   private volatile SsoInfo ssoInfo;

   public LsGateway(String url, String thumbprint, String version) {
      this.url = URI.create(url);
      this.thumbprint = thumbprint;
      this.version = version;
   }

   // The stand-in lookup service presents the certificate whose thumbprint the data file names (lookupService.thumbprint).
   static void verify(ThumbprintVerifier verifier) {
      String presented = Sim.data().path("lookupService").path("thumbprint").asText("");
      // With no verifier, or no thumbprint in the data file, nothing is checked here, whereas the
      // library's client checks the certificate the server presents while connecting.
      if (verifier != null && !presented.isEmpty() && verifier.verify(presented) != ThumbprintVerifier.Result.MATCH) {
         throw new LsException("Lookup service certificate thumbprint mismatch");
      }
   }

   public SsoInfo initSsoInfo(SimpleContext ctx, Object hashUtil) {
      SingleThumbprintVerifier verifier = new SingleThumbprintVerifier(thumbprint);
      verify(verifier);
      String base = url.getScheme() + "://" + url.getAuthority();
      ssoInfo = new SsoInfo(
            ctx.makeSettings(url, verifier, "1.5".equals(version) ? version1_5.class : null),
            new ServiceEndpoint("sts", URI.create(base + "/sts/STSService"), Lookup.certs()),
            ctx.makeSettings(URI.create(base + "/sso-adminserver/sdk"), verifier, null));
      return ssoInfo;
   }

   public SsoInfo getSsoInfo() {
      return ssoInfo;
   }

   public String getLsVerString() {
      return version;
   }

   public String getLsUrl() {
      return url.toString();
   }

   public String getLsThumbprint() {
      return thumbprint;
   }

   // The storage-policy service beside a registered virtualization manager.
   public ServiceEndpoint findPbm(String vcId) {
      ServiceEndpoint vc = findVc(vcId);
      return new ServiceEndpoint(vcId, vc.getUri().resolve("/pbm/sdk"), vc.getCerts());
   }

   public ServiceEndpoint findVc(String vcId) {
      return Lookup.vcEndpoints().stream().filter(e -> e.getInstanceId().equals(vcId)).findFirst()
            .orElseThrow(() -> new LsException("No vCenter " + vcId + " in the lookup service"));
   }

   public List<ServiceEndpoint> findAllVcs(Predicate<ServiceEndpoint> filter) {
      return Lookup.vcEndpoints().stream().filter(filter).collect(Collectors.toList());
   }
}
