// Stand-in for the virtualization manager's binding type hbr.replica.TaskInfo.
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

public class TaskInfo {
   public String key;
   public ManagedObjectReference task;
   public String operation;
   public State state;
   public MethodFault error;
   public Object result;
   public Integer progress;
   public Boolean canceled;
   public ManagedObjectReference entity;

   public String getKey() { return key; }
   public ManagedObjectReference getTask() { return task; }
   public String getOperation() { return operation; }
   public State getState() { return state; }
   public MethodFault getError() { return error; }
   public Object getResult() { return result; }
   public Integer getProgress() { return progress; }
   public ManagedObjectReference getEntity() { return entity; }

   public enum State {
      queued, running, success, error
   }
}
