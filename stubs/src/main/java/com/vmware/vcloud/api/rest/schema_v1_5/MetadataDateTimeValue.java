// Stand-in for the cloud director API schema type MetadataDateTimeValue: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import javax.xml.datatype.XMLGregorianCalendar;

public class MetadataDateTimeValue extends MetadataTypedValue {
   private XMLGregorianCalendar value;
   public XMLGregorianCalendar getValue() { return value; }
   public void setValue(XMLGregorianCalendar v) { this.value = v; }
}
