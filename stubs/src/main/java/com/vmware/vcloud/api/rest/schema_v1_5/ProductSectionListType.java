// Stand-in for the cloud director API schema type ProductSectionListType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import com.vmware.vcloud.api.rest.schema.ovf.ProductSectionType;
import java.util.ArrayList;
import java.util.List;

public class ProductSectionListType {
   private List<ProductSectionType> productSection;
   public List<ProductSectionType> getProductSection() { if (productSection == null) productSection = new ArrayList<>(); return productSection; }
}
