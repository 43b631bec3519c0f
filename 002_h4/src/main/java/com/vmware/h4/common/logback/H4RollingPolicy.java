/*
 * Extends Logback's size-and-time rolling policy with a second cleanup pass after each rollover.
 * When the parent rollover is done, the method lists the .gz archives in the active file's folder
 * that share the active log's name prefix and adds up their sizes. Nothing happens until that
 * total is more than twice the total size cap. After that, archives are deleted from oldest to
 * newest until the total is at or below the cap.
 */
package com.vmware.h4.common.logback;

import ch.qos.logback.core.rolling.RolloverFailure;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;

import java.io.File;
import java.util.Arrays;

public class H4RollingPolicy<E> extends SizeAndTimeBasedRollingPolicy<E> {

    //cleanup only starts once the archived logs exceed the size cap by this factor
    public static final int HOLD_OFF_FACTOR = 2;

    /**
     * Builds the archive filename pattern from the active name up to its first ".log", followed by
     * anything ending in ".gz". For example, "app.log" gives "^app.+?\\.gz$". A name without
     * ".log" matches any .gz file.
     */
    protected String regex(File activeFile) {
        int pos = activeFile.getName().indexOf(".log");
        if (pos < 0) {
            return ".+?\\.gz$";
        }
        String name = activeFile.getName().substring(0, pos);
        return "^" + name + ".+?\\.gz$";
    }

    @Override
    public void rollover() throws RolloverFailure {
        super.rollover();

        // If no cap is configured, there is no limit to enforce.
        if(isUnboundedTotalSizeCap()) {
            return;
        }

        final File activeFile = new File(getActiveFileName());
        final File logFolder = activeFile.getAbsoluteFile().getParentFile();
        final String regex = regex(activeFile);
        final File[] logs = logFolder.listFiles((dir, name) -> name.matches(regex));

        long totalSize = 0L;

        for (File log : logs) {
            totalSize += log.length();
        }

        final long quota = totalSizeCap.getSize();

        // Example: with a 100 MB cap, cleanup starts only above 200 MB, and it then trims the
        // archives back to 100 MB or less.
        if (totalSize <= (quota * HOLD_OFF_FACTOR)) {
            return; //we have 2x tolerance over the proper fair quota
        }

        System.err.println("[logback] Rolled over logs count: " + logs.length + ", total size cap: " + quota + ", actual total size: " + totalSize);

        //sort by oldest -> newest
        Arrays.sort(logs, (f1, f2) -> Long.valueOf(f1.lastModified()).compareTo(Long.valueOf(f2.lastModified())));

        int totalDeleted = 0;
        for (File log : logs) {
            // The size is read before deleting, because File.length() returns zero once the file
            // is gone.
            long logSize = log.length(); //we are about to delete the file

            if (log.delete()) {
                totalSize -= logSize;
                totalDeleted++;
            } else {
                System.err.println("[logback] Could not delete: " + log.getAbsolutePath());
            }

            // A failed delete leaves totalSize unchanged, so the loop goes on to the next-oldest
            // archive.
            if (totalSize <= totalSizeCap.getSize()) {
                break;
            }
        }

        System.err.println("[logback] Total log files deleted: " + totalDeleted);
    }
}
