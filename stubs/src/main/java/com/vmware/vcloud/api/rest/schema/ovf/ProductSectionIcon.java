// Stand-in for the cloud director API schema type ProductSectionIcon: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema.ovf;

public class ProductSectionIcon {
   private String fileRef;
   private Integer height;
   private String mimeType;
   private Integer width;
   public String getFileRef() { return fileRef; }
   public void setFileRef(String v) { this.fileRef = v; }
   public Integer getHeight() { return height; }
   public void setHeight(Integer v) { this.height = v; }
   public String getMimeType() { return mimeType; }
   public void setMimeType(String v) { this.mimeType = v; }
   public Integer getWidth() { return width; }
   public void setWidth(Integer v) { this.width = v; }
}
