// Stand-in for the cloud director API schema type OrgAssociationsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class OrgAssociationsType {
   private List<OrgAssociationMemberType> orgAssociationMember;
   public List<OrgAssociationMemberType> getOrgAssociationMember() { if (orgAssociationMember == null) orgAssociationMember = new ArrayList<>(); return orgAssociationMember; }
}
