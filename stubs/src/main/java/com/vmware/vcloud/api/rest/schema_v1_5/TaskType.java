// Stand-in for the cloud director API schema type TaskType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class TaskType extends EntityType {
   private String status;
   private String operation;
   private Integer progress;
   private ErrorType error;
   private ReferenceType owner;
   private ResultType result;
   public String getStatus() { return status; }
   public void setStatus(String v) { this.status = v; }
   public String getOperation() { return operation; }
   public void setOperation(String v) { this.operation = v; }
   public Integer getProgress() { return progress; }
   public void setProgress(Integer v) { this.progress = v; }
   public ErrorType getError() { return error; }
   public void setError(ErrorType v) { this.error = v; }
   public ReferenceType getOwner() { return owner; }
   public void setOwner(ReferenceType v) { this.owner = v; }
   public ResultType getResult() { return result; }
   public void setResult(ResultType v) { this.result = v; }
}
