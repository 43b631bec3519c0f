// Stand-in for the sign-in service client's SAML token: issued in memory by the stand-in token service.
package com.vmware.vim.sso.client;

import com.vmware.vim.binding.sso.PrincipalId;

import java.util.Date;
import java.util.List;

public class SamlToken {
   private final String id;
   private final PrincipalId subject;
   private final List<PrincipalId> groupList;
   private final Date expirationTime;

   public SamlToken(String id, PrincipalId subject, List<PrincipalId> groupList, Date expirationTime) {
      this.id = id;
      this.subject = subject;
      this.groupList = groupList;
      this.expirationTime = expirationTime;
   }

   public String getId() { return id; }
   public PrincipalId getSubject() { return subject; }
   public List<PrincipalId> getGroupList() { return groupList; }
   public Date getExpirationTime() { return expirationTime; }
}
