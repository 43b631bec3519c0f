// Stand-in for the virtualization manager client library's binding context: makes connection settings.
package com.vmware.vlsi.client;

import com.vmware.vim.binding.vim.version.versions;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vlsi.client.http.HttpSettings;
import com.vmware.vlsi.client.vc.CredentialsVcAuth;

import java.net.URI;

public class SimpleContext {
   public static final String VIMBASE = "com.vmware.vim.binding.vim";
   public static final String LOOKUP = "com.vmware.vim.binding.lookup";
   public static final String SSO_ADMIN = "com.vmware.vim.binding.sso";
   public static final String PBM = "com.vmware.vim.binding.pbm";

   private final String[] packages;
   private final VmodlContext vmodlContext = new VmodlContext();

   public SimpleContext(String[] packages) {
      this.packages = packages;
   }

   public VmodlContext getVmodlContext() {
      return vmodlContext;
   }

   public Object getConfigFactory() {
      return packages;
   }

   public VlsiSettings makeSettings(URI uri, ThumbprintVerifier verifier, Class<?> version) {
      return new VlsiSettings(packages, new HttpSettings(uri, verifier, version), null);
   }

   public VlsiSettings makeVcSettings(String host, String user, String password, ThumbprintVerifier verifier) {
      VlsiSettings settings = makeSettings(URI.create("https://" + host + "/sdk"), verifier, versions.VIM_VERSION_NEWEST);
      return user == null ? settings : settings.setAuthenticator(new CredentialsVcAuth(user, password, null));
   }
}
