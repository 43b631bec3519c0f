/*
 * Base for services that store one numeric time series per label in an rrd4j file under
 * getDbPath(). Subclasses supply the step, data source type, archive layout and retention. This
 * class aligns timestamps to the step, creates a file on the first sample for a label, and fetches
 * consolidated data for a time window. It also deletes files not modified within the maximum age.
 * Timestamps are seconds internally, while callers of getSamples pass and receive milliseconds.
 */
package com.vmware.h4.manager.rrdb;

import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.manager.api.exceptions.HistoricDataNotAvailableException;
import com.vmware.h4.manager.api.exceptions.InvalidIntervalException;
import com.vmware.h4.manager.api.timeseries.DataPoint;
import com.vmware.h4.manager.api.timeseries.DataPoints;
import com.vmware.h4.manager.api.timeseries.Interval;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.Sample;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RrdbService {

    private static final Logger log = LoggerFactory.getLogger(RrdbService.class);

    /**
     * Name of the single data source in every file; writes and reads both refer to it.
     */
    public static final String DATASOURCE = "bytes";

    public static final long DEFAULT_GC_INTERVAL_SEC = 43200L; // Half a day
    public static final long DEFAULT_ENTRY_MAX_AGE_SEC = 6048000L; // 10 weeks

    /**
     * Current time in seconds, rounded down to a multiple of the step. Example with step 300:
     * 1,700,000,123,456 ms gives 1,700,000,100.
     */
    protected long now() {
        long now = System.currentTimeMillis() / (getStep() * 1000L);
        return now * getStep();
    }

    /**
     * Failures, including updates rejected by rrd4j, are logged and not thrown, so one bad label
     * does not stop the caller's loop.
     */
    protected void recordSample(String label, long now, long bytes) {
        try {
            recordSampleImpl(label, now, bytes);
        } catch (Exception e) {
            log.warn("Failed to record sample: " + label + " : " + bytes, e);
        }
    }

    protected void recordSampleImpl(String label, long now, long bytes) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("Recording sample @ {}: {} - {}", new Date(now * 1000L), label, bytes);
        }

        String rrdPath = rrdPath(label);

        RrdDb database;
        try {
            database = new RrdDb(rrdPath);
            // For ABSOLUTE sources the value is multiplied by the step only on this branch; a
            // sample that creates the file is stored as given.
            if (getDsType() == DsType.ABSOLUTE) {
                bytes *= getStep();
            }

        } catch (FileNotFoundException nfe) {
            // A missing file means the label has never been sampled, so a new file is created that
            // starts at this sample.
            database = initDb(rrdPath, now);
        }

        try {
            Sample sample = database.createSample(now);
            sample.setValue(DATASOURCE, bytes);
            sample.update();

        } finally {
            // Closing in finally releases the file even when the update fails.
            database.close();
        }
    }

    protected RrdDb initDb(String rrdPath, long startTime) throws IOException {
        RrdDef rrdDef = new RrdDef(rrdPath, getStep());
        // One second earlier because rrd4j accepts only updates later than the last update time,
        // which begins at the start time, so the first sample at startTime is accepted.
        rrdDef.setStartTime(startTime - 1L);
        // Heartbeat of two steps: if more than 2 * step seconds pass between updates, that span
        // becomes unknown. Values below 0 count as unknown; NaN leaves the upper bound open.
        rrdDef.addDatasource(DATASOURCE, getDsType(), 2L * getStep(), 0.0, Double.NaN);
        addArchives(rrdDef);
        return new RrdDb(rrdDef);
    }

    protected String rrdPath(String label) {
        // Labels map straight to file names, e.g. DISKUSAGE:r1 becomes DISKUSAGE:r1.rrd in the
        // database folder.
        return new File(getDbPath(), label).getAbsolutePath() + ".rrd";
    }

    public DataPoints getSamples(String label, Optional<Interval> intervalOpt, Optional<Long> startOpt, Optional<Long> endOpt, ConsolFun consolidationFunc) {
        long interval = intervalOpt.orElse(Interval.HOUR).toLong();
        long now = now();
        long start = startOpt.isPresent() ? startOpt.get() / 1000L : now - 86400L; //default to last 24 hours
        long end = endOpt.isPresent() ? endOpt.get() / 1000L : now;

        // Pulls the start forward to the oldest time each resolution's archive holds in the layout
        // of DiskUsageService: 5 hours, 14 days and 60 days. Example for FIVE_MINUTES with step
        // 300: the earliest start is now + 300 - 18,000 = now - 17,700 s. Other intervals are not
        // clamped.
        switch (Interval.fromLong(interval)) {
            case FIVE_MINUTES:
                start = Math.max(start,  now + getStep() - 5L * 60L * 60L);
                break;
            case HOUR:
                start = Math.max(start,  now + getStep() - 14L * 24L * 60L * 60L);
                break;
            case DAY:
                start = Math.max(start,  now + getStep() - 60L * 24L * 60L * 60L);
                break;
            default: break;
        }

        end = Math.min(end,  now);
        // Also reached when the requested window lies wholly in the future or before the clamped
        // start.
        if (end < start) {
            throw new InvalidIntervalException("" + start, "" + end);
        }

        try (RrdDb database = new RrdDb(rrdPath(label))) {
            FetchRequest request = database.createFetchRequest(consolidationFunc, start, end, interval);
            FetchData fetchData = request.fetchData();
            long[] timestamps = fetchData.getTimestamps();
            double[] values = fetchData.getValues(DATASOURCE);
            List<DataPoint> samples = new ArrayList<>();
            // Rows without data hold NaN; timestamps are converted back to milliseconds.
            for (int i = 0; i < fetchData.getRowCount(); i++) {
                samples.add(new DataPoint(timestamps[i] * 1000L, values[i]));
            }

            long responseInterval = fetchData.getArcStep(); //arcStep is equal to the interval with which the results are returned
            return new DataPoints(label, Interval.fromLong(responseInterval), start * 1000L, end * 1000L, samples);

        } catch (FileNotFoundException fnfe) {
            throw new HistoricDataNotAvailableException(label);
        } catch (IOException ioe) {
            log.error("Error while querying rrdb for label: " + label, ioe);
            throw new RuntimeException(ioe);
        }
    }

    protected void collectGarbage() {
        try {
            collectGarbageImpl();
        } catch (Exception e) {
            log.warn("Failed to check for or delete stale rrdb entries in: " + getDbPath(), e);
        }
    }

    protected void collectGarbageImpl() {
        log.trace("Looking for expired rrdb entries in {}", getDbPath());

        // Example with the default 6,048,000 s (70 days): files last modified more than
        // 6,048,000,000 ms ago are deleted. Only the file's modification time is checked, not the
        // data inside.
        long maxAge = 1000L * ObjectUtil.parseLong(getMaxEntryAge(), DEFAULT_ENTRY_MAX_AGE_SEC);
        long cutoffTimestamp = System.currentTimeMillis() - maxAge;

        File dbFolder = new File(getDbPath());
        File[] rrdbFiles = dbFolder.listFiles((dir, name) -> name.endsWith(".rrd"));

        // listFiles returns null when the folder doesn't exist or can't be read; nothing is
        // deleted then.
        if (rrdbFiles == null) return;
        for (File entry : rrdbFiles) {
            if (entry.lastModified() < cutoffTimestamp) {
                log.info("Cleaning up stale rrdb entry: {}", entry.getName());
                try {
                    Files.delete(entry.toPath());
                } catch (IOException e) {
                    log.warn("Failed to delete: " + entry.getAbsolutePath(), e);
                }
            }
        }
    }

    protected abstract DsType getDsType();

    protected abstract String getDbPath();

    protected abstract long getStep();

    protected abstract void addArchives(RrdDef rrdDef);

    protected abstract String getMaxEntryAge();
}
