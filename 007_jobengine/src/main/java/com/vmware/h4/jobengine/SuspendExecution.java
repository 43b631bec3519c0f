package com.vmware.h4.jobengine;

/**
 * Thrown to end the current pass of a job without completing or failing it,
 * e.g. because it waits for other jobs or is resumed later.
 */
public class SuspendExecution extends RuntimeException {

   /**
    * Unchecked, so it can pass through Job.execute, which declares no checked exceptions.
    */
   private static final long serialVersionUID = -9091975679501701200L;
}
