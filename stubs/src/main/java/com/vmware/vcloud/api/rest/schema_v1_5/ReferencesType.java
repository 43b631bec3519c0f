// Stand-in for the cloud director API schema type ReferencesType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBElement;

public class ReferencesType {
   private List<JAXBElement<ReferenceType>> reference;
   public List<JAXBElement<ReferenceType>> getReference() { if (reference == null) reference = new ArrayList<>(); return reference; }
}
