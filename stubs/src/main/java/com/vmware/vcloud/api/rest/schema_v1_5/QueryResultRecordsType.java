// Stand-in for the cloud director API schema type QueryResultRecordsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBElement;

public class QueryResultRecordsType {
   private List<JAXBElement<? extends QueryResultRecordType>> record;
   private Integer pageSize;
   private Integer page;
   private Long total;
   public List<JAXBElement<? extends QueryResultRecordType>> getRecord() { if (record == null) record = new ArrayList<>(); return record; }
   public Integer getPageSize() { return pageSize; }
   public void setPageSize(Integer v) { this.pageSize = v; }
   public Integer getPage() { return page; }
   public void setPage(Integer v) { this.page = v; }
   public Long getTotal() { return total; }
   public void setTotal(Long v) { this.total = v; }
}
