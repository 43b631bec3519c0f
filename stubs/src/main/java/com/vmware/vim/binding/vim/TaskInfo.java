// Stand-in for the virtualization manager's binding type vim.TaskInfo.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import java.util.Calendar;

/**
 * Lacks the public type's reason, description and parent or root task keys; name, descriptionId,
 * cancelled and cancelable have no getters here.
 */
public class TaskInfo {
   public String key;
   public ManagedObjectReference task;
   public String name;
   public String descriptionId;
   public ManagedObjectReference entity;
   public String entityName;
   public State state;
   public Boolean cancelled;
   public Boolean cancelable;
   public MethodFault error;
   public Object result;
   public Integer progress;
   public String operation;
   public Calendar queueTime;
   public Calendar startTime;
   public Calendar completeTime;

   public String getKey() { return key; }
   public ManagedObjectReference getTask() { return task; }
   public ManagedObjectReference getEntity() { return entity; }
   public String getEntityName() { return entityName; }
   public State getState() { return state; }
   public MethodFault getError() { return error; }
   public Object getResult() { return result; }
   public Integer getProgress() { return progress; }
   public String getOperation() { return operation; }
   public Calendar getQueueTime() { return queueTime; }
   public Calendar getStartTime() { return startTime; }
   public Calendar getCompleteTime() { return completeTime; }

   public enum State {
      queued, running, success, error
   }
}
