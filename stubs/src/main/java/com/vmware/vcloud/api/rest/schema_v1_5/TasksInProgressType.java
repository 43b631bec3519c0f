// Stand-in for the cloud director API schema type TasksInProgressType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import java.util.ArrayList;
import java.util.List;

public class TasksInProgressType {
   private List<TaskType> task;
   public List<TaskType> getTask() { if (task == null) task = new ArrayList<>(); return task; }
}
