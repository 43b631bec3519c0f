// Stand-in for the cloud director client's VcdTaskMonitor: polls registered tasks and tells their listeners how they end.
package com.vmware.vcloud.client.util;

import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.client.Const;
import com.vmware.vcloud.client.exception.VcloudException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VcdTaskMonitor {
   public interface VcdTaskListener {
      void onSuccess(String object, String taskId);

      void onProgress(int progress, String taskId);

      void onFail(String debugInformation, String details, String taskId, VcloudException e);

      void touch(String taskId);
   }

   public interface VcdTaskRefresher {
      TaskType getTask(String taskId);
   }

   private final ScheduledExecutorService scheduler;
   private final VcdTaskRefresher refresher;
   private final long pollInterval;
   private final Map<String, VcdTaskListener> listeners = new ConcurrentHashMap<>();

   public VcdTaskMonitor(ScheduledExecutorService scheduler, VcdTaskRefresher refresher, long pollInterval) {
      this.scheduler = scheduler;
      this.refresher = refresher;
      this.pollInterval = pollInterval;
   }

   public void registerTask(String taskId, VcdTaskListener listener) {
      listeners.put(taskId, listener);
      scheduler.schedule(() -> poll(taskId), pollInterval, TimeUnit.MILLISECONDS);
   }

   private void poll(String taskId) {
      VcdTaskListener listener = listeners.get(taskId);
      if (listener == null) {
         return;
      }
      try {
         TaskType task = refresher.getTask(taskId);
         String status = task.getStatus();
         if (Const.TaskStatus.SUCCESS.getLabel().equals(status)) {
            listeners.remove(taskId);
            listener.onSuccess(task.getOwner() == null ? null : task.getOwner().getId(), taskId);
            return;
         }
         if (Const.TaskStatus.ERROR.getLabel().equals(status) || Const.TaskStatus.CANCELED.getLabel().equals(status)
               || Const.TaskStatus.ABORTED.getLabel().equals(status)) {
            listeners.remove(taskId);
            String message = task.getError() == null ? status : task.getError().getMessage();
            listener.onFail(message, message, taskId, new VcloudException(500, message));
            return;
         }
         listener.onProgress(task.getProgress() == null ? 0 : task.getProgress(), taskId);
         listener.touch(taskId);
      } catch (VcloudException e) {
         listeners.remove(taskId);
         listener.onFail(e.getMessage(), e.getMessage(), taskId, e);
         return;
      } catch (RuntimeException e) {
         listener.touch(taskId);
      }
      scheduler.schedule(() -> poll(taskId), pollInterval, TimeUnit.MILLISECONDS);
   }
}
