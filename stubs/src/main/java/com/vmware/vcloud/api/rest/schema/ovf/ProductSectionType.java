// Stand-in for the cloud director API schema type ProductSectionType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema.ovf;

import java.util.ArrayList;
import java.util.List;

public class ProductSectionType extends SectionType {
   private CimString appUrl;
   private List<Object> categoryOrProperty;
   private String clazz;
   private CimString fullVersion;
   private List<ProductSectionIcon> icon;
   private String instance;
   private MsgType product;
   private CimString productUrl;
   private MsgType vendor;
   private CimString vendorUrl;
   private CimString version;
   public CimString getAppUrl() { return appUrl; }
   public void setAppUrl(CimString v) { this.appUrl = v; }
   public List<Object> getCategoryOrProperty() { if (categoryOrProperty == null) categoryOrProperty = new ArrayList<>(); return categoryOrProperty; }
   public String getClazz() { return clazz; }
   public void setClazz(String v) { this.clazz = v; }
   public CimString getFullVersion() { return fullVersion; }
   public void setFullVersion(CimString v) { this.fullVersion = v; }
   public List<ProductSectionIcon> getIcon() { if (icon == null) icon = new ArrayList<>(); return icon; }
   public String getInstance() { return instance; }
   public void setInstance(String v) { this.instance = v; }
   public MsgType getProduct() { return product; }
   public void setProduct(MsgType v) { this.product = v; }
   public CimString getProductUrl() { return productUrl; }
   public void setProductUrl(CimString v) { this.productUrl = v; }
   public MsgType getVendor() { return vendor; }
   public void setVendor(MsgType v) { this.vendor = v; }
   public CimString getVendorUrl() { return vendorUrl; }
   public void setVendorUrl(CimString v) { this.vendorUrl = v; }
   public CimString getVersion() { return version; }
   public void setVersion(CimString v) { this.version = v; }
}
