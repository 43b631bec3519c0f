// Stand-in for the cloud director API schema type MetadataType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class MetadataType {
   private List<MetadataEntryType> metadataEntry;
   public List<MetadataEntryType> getMetadataEntry() { if (metadataEntry == null) metadataEntry = new ArrayList<>(); return metadataEntry; }
}
