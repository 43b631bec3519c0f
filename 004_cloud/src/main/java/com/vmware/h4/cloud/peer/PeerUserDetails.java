/*
 * Identity of a peer site that authenticated with a client certificate, optionally extended with
 * the user it acts for. An instance from the site-only constructor carries just the site.
 * withCookie parses an On-Behalf-Of header value into a new instance that keeps the site and adds
 * the remote and original user, org and auth data. isMonitoring reports whether no original user
 * context was supplied.
 */
package com.vmware.h4.cloud.peer;

import com.vmware.spring.security.clientcert.UserDetails;
import com.vmware.spring.security.session.SessionObfuscator;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;

public class PeerUserDetails implements UserDetails {

   private static final Logger log = LoggerFactory.getLogger(PeerUserDetails.class);

   /* The 'principal' */
   public final String peerSite;
   /* The remote user info. */
   public final String peerUser;
   public final String peerOrg;
   public final String peerAuth;
   /* The original user info. From cookie. Can be null */
   public final String user;
   public final String org;
   public final String auth;

   public PeerUserDetails(String peerSite) {
      this(peerSite, null, null, null, null, null, null);
   }

   public PeerUserDetails(String peerSite, String peerUser, String peerOrg, String peerAuth, String user, String org, String auth) {
      this.peerSite = peerSite;
      this.peerUser = peerUser;
      this.peerOrg = peerOrg;
      this.peerAuth = peerAuth;
      this.user = user;
      this.org = org;
      this.auth = auth;
   }

   @Override
   public String getPrincipal() {
      return peerSite;
   }

   /**
    * Splits on whitespace into at most four terms: remote user@org, remote auth, local user@org
    * and local auth. For example, "alice@org1 tok1 null tok2" gives peerUser alice, peerOrg org1,
    * peerAuth tok1, no local user or org, and auth tok2. Fewer than four terms is rejected. The
    * remote user term must contain '@', while the other three may be the literal "null".
    */
   public PeerUserDetails withCookie(String authData) {
      if (StringUtils.isBlank(authData)) {
         log.error("Bad value for On-Behalf-Of header: {}", authData);
         throw new BadCredentialsException("Bad value for On-Behalf-Of header");
      }

      // With a limit of 4, any further whitespace stays inside the last term.
      final String[] terms = authData.split("\\s+", 4);
      if (terms.length != 4) {
         log.error("Bad value for On-Behalf-Of header: {}", authData);
         throw new BadCredentialsException("Bad value for On-Behalf-Of header");
      }
      final String[] remoteUser = parseVcdUsername(terms[0]);
      final String[] localUser = isEmptyOrNull(terms[2]) ?
            new String[]{null, null} :
            parseVcdUsername(terms[2]);
      final String remoteAuth = isEmptyOrNull(terms[1]) ?
            null :
            terms[1];
      final String localAuth = isEmptyOrNull(terms[3]) ?
            null :
            terms[3];

      return new PeerUserDetails(this.peerSite, remoteUser[0], remoteUser[1], remoteAuth, localUser[0], localUser[1], localAuth);
   }

   /**
    * This is true only when no local user, org or auth came from the header, as for a bare
    * site-only instance.
    */
   public boolean isMonitoring() {
      return org == null && user == null && auth == null;
   }

   /**
    * Splits at the last '@', so "bob@x@org" gives user "bob@x" and org "org". A name without '@'
    * throws BadCredentialsException.
    */
   protected static String[] parseVcdUsername(String username) {
      final int lastAtSymbolIndex = username.lastIndexOf('@');
      if (lastAtSymbolIndex < 0) {
         log.error("Bad username in On-Behalf-Of header: {}", username);
         throw new BadCredentialsException("Bad value for On-Behalf-Of header");
      }
      final String parsedUsername = username.substring(0, lastAtSymbolIndex);
      final String parsedOrg = username.substring(lastAtSymbolIndex + 1);

      return new String[]{parsedUsername, parsedOrg};
   }

   /**
    * A literal "null" term counts as no value.
    */
   private static boolean isEmptyOrNull(String str) {
      return StringUtils.isBlank(str) || "null".equals(str);
   }

   @Override
   public String toString() {
      return "PeerUserDetails{" +
            "peerSite='" + peerSite + '\'' +
            ", peerUser='" + peerUser + '\'' +
            ", peerOrg='" + peerOrg + '\'' +
            ", user='" + user + '\'' +
            ", org='" + org + '\'' +
            ", auth='" + SessionObfuscator.obfuscate(auth) + '\'' +
            '}';
   }
}
