// Stand-in for the cloud director API schema type ResultType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class ResultType {
   private String resultContent;
   public String getResultContent() { return resultContent; }
   public void setResultContent(String v) { this.resultContent = v; }
}
