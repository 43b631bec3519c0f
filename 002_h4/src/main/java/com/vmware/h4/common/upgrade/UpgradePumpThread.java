/*
 * Reads the upgrade subprocess output one line at a time, logs each line and turns the running
 * line count into job progress.
 */
package com.vmware.h4.common.upgrade;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.subprocess.LinePumpThread;

import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates upgrade output to {@link com.vmware.h4.jobengine.JobExecution} progress.
 */
public class UpgradePumpThread extends LinePumpThread {
   private static final Logger log = LoggerFactory.getLogger(UpgradePumpThread.class);

   protected int totalLines = 0;
   protected final int maxProgressLines = 1000;
   protected final JobExecution<Void> execution;

   public UpgradePumpThread(JobExecution<Void> execution, InputStream in, OutputStream out) {
      super(in, out);
      this.execution = execution;
   }

   public void onLine(String line) {
      log.trace("upgrade: {}", line);
      totalLines += 1;
      if (totalLines <= maxProgressLines) {
         double progress = totalLines / (double) maxProgressLines;
         execution.onProgress(progress * 99); // stay below 100%
      } else {
         execution.touch();
      }
   }
}
