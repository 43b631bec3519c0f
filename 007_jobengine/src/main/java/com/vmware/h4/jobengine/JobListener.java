package com.vmware.h4.jobengine;

/**
 * JobListeners allow you to get notified about various things happening to a
 * job. They are called <strong>synchronously</strong> from the job's thread,
 * so please make sure you don't do any blocking calls in a way that could
 * starve processing.
 */
public interface JobListener<R> {

   default void onProgress(int progress) {
   }
   
   default void onTouch() {
   }

   default void onSuccess(R result) {
   }

   default void onFail(Exception e) {
   }
   
   /**
    * Called after onSuccess or onFail with the task as stored, whatever the outcome.
    */
   default void onCompleted(Task<R> completedTask) {
   }
}
