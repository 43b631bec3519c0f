// Stand-in for the virtualization manager client library's task wait helper (the stand-in's tasks are complete when returned).
package com.vmware.vlsi.client.vc;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public final class TaskHelper {
   private TaskHelper() {
   }

   public static TaskResult waitForTask(VcConnection connection, ManagedObjectReference task) {
      return new TaskResult(connection.createStub(Task.class, task));
   }

   // The finished task.
   public static class TaskResult {
      private final Task task;

      public TaskResult(Task task) {
         this.task = task;
      }

      public Task getTask() {
         return task;
      }
   }
}
