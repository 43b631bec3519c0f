// Stand-in for the cloud director API schema type RASDType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema.ovf;

import java.util.ArrayList;
import java.util.List;

public class RASDType {
   private CimString address;
   private CimString addressOnParent;
   private List<CimString> connection;
   private CimString elementName;
   private List<CimString> hostResource;
   private CimString instanceID;
   private CimString resourceType;
   private CimUnsignedLong virtualQuantity;
   private CimString virtualQuantityUnits;
   public CimString getAddress() { return address; }
   public void setAddress(CimString v) { this.address = v; }
   public CimString getAddressOnParent() { return addressOnParent; }
   public void setAddressOnParent(CimString v) { this.addressOnParent = v; }
   public List<CimString> getConnection() { if (connection == null) connection = new ArrayList<>(); return connection; }
   public CimString getElementName() { return elementName; }
   public void setElementName(CimString v) { this.elementName = v; }
   public List<CimString> getHostResource() { if (hostResource == null) hostResource = new ArrayList<>(); return hostResource; }
   public CimString getInstanceID() { return instanceID; }
   public void setInstanceID(CimString v) { this.instanceID = v; }
   public CimString getResourceType() { return resourceType; }
   public void setResourceType(CimString v) { this.resourceType = v; }
   public CimUnsignedLong getVirtualQuantity() { return virtualQuantity; }
   public void setVirtualQuantity(CimUnsignedLong v) { this.virtualQuantity = v; }
   public CimString getVirtualQuantityUnits() { return virtualQuantityUnits; }
   public void setVirtualQuantityUnits(CimString v) { this.virtualQuantityUnits = v; }
}
