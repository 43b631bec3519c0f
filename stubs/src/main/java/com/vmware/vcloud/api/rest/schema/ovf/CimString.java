// Stand-in for the cloud director API schema type CimString: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema.ovf;

import java.util.HashMap;
import java.util.Map;
import javax.xml.namespace.QName;

public class CimString {
   private String value;
   private Map<QName, String> otherAttributes;
   public String getValue() { return value; }
   public void setValue(String v) { this.value = v; }
   public Map<QName, String> getOtherAttributes() { if (otherAttributes == null) otherAttributes = new HashMap<>(); return otherAttributes; }
}
