/*
 * Immutable value holding one replica instance as HBR reports it, with the timestamp kept as HBR's
 * raw text. toReplicationInstance converts it into the API type: it parses that text as UTC into
 * epoch milliseconds and maps the quiesce type by enum name. equals, hashCode and toString cover
 * all seven fields.
 */
package com.vmware.h4.replicator.monitoring.hbr;

import com.vmware.h4.replicator.api.replication.destination.ReplicationInstance;
import com.vmware.vim.binding.hbr.replica.VirtualMachineInstance;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

public class HbrInstanceInfo {
    /**
     * Expects a four-digit year, month, day and 24-hour time followed by the literal suffix UTC;
     * text without that suffix fails to parse.
     */
    public static final DateTimeFormatter HBR_UTC_DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'");

    public final String key;
    public final long sequenceNumber;
    public final String timestamp;
    public final long transferBytes;
    public final long transferSeconds;
    public final VirtualMachineInstance.QuiescedType quiescedType;
    /**
     * Boxed, so it may be null. It is passed through unchanged and compared with Objects.equals.
     */
    public final Boolean isPinned;

    public HbrInstanceInfo(String key, long sequenceNumber, String timestamp, long transferBytes,
                           long transferSeconds, VirtualMachineInstance.QuiescedType quiescedType, Boolean isPinned)
    {
        this.key = key;
        this.sequenceNumber = sequenceNumber;
        this.timestamp = timestamp;
        this.transferBytes = transferBytes;
        this.transferSeconds = transferSeconds;
        this.quiescedType = quiescedType;
        this.isPinned = isPinned;
    }

    /**
     * The timestamp is parsed as a local time and pinned to offset UTC, so text for 00:00:01 UTC
     * on the epoch day becomes 1000 ms. Malformed text throws DateTimeParseException. The quiesce
     * type is matched by constant name, so a name the API enum lacks throws
     * IllegalArgumentException, and a null quiescedType throws NullPointerException.
     */
    public ReplicationInstance toReplicationInstance() {
        return new ReplicationInstance(
                key, sequenceNumber,
                LocalDateTime.parse(timestamp, HBR_UTC_DATETIME_FORMAT).toInstant(ZoneOffset.UTC).toEpochMilli(),
                transferBytes, transferSeconds,
                ReplicationInstance.QuiescedType.valueOf(quiescedType.toString()),
                isPinned);
    }

    @Override
    public String toString() {
        return "HbrInstanceInfo{" +
                "key='" + key + '\'' +
                ", sequenceNumber=" + sequenceNumber +
                ", timestamp='" + timestamp + '\'' +
                ", transferBytes=" + transferBytes +
                ", transferSeconds=" + transferSeconds +
                ", quiescedType=" + quiescedType +
                ", isPinned=" + isPinned +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HbrInstanceInfo that = (HbrInstanceInfo) o;
        return sequenceNumber == that.sequenceNumber &&
                transferBytes == that.transferBytes &&
                transferSeconds == that.transferSeconds &&
                Objects.equals(key, that.key) &&
                Objects.equals(timestamp, that.timestamp) &&
                quiescedType == that.quiescedType &&
                Objects.equals(isPinned, that.isPinned);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, sequenceNumber, timestamp, transferBytes, transferSeconds, quiescedType, isPinned);
    }
}
