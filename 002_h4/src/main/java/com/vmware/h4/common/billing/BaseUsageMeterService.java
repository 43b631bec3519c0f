/*
 * Appends records as JSON to a file whose path a subclass supplies, holding an exclusive file lock
 * so that concurrent writers do not interleave their output.
 */
package com.vmware.h4.common.billing;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseUsageMeterService {

  private static final Logger log = LoggerFactory
      .getLogger(BaseUsageMeterService.class);

  protected abstract String getStorageFilePath();

  protected final Random random = new Random();

  protected ObjectMapper mapper;

  public BaseUsageMeterService(ObjectMapper objectMapper) {
    mapper = objectMapper;
  }

  public void onReplicationStarted(Object... replications) {
    toJsonFile(getStorageFilePath(), replications);
  }

  protected void toJsonFile(String filePath, Object... replications) {
    try {

      try (FileChannel fileChannel = FileChannel.open(Paths.get(filePath),
          StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {

        FileLock lock = null;
        int retries = 0;
        // tryLock returns null when another process holds the lock, and the loop then retries at
        // once. It throws OverlappingFileLockException when this JVM already holds the lock, and
        // the loop retries after a short sleep. There are five attempts in all.
        while (lock == null && retries < 5) {
          try {
            lock = fileChannel.tryLock();
          } catch (OverlappingFileLockException offle) {
            try {
              // wait between 0 and 90 ms
              Thread.sleep(random.nextInt(10)*10);
            } catch (InterruptedException ie) {
              // An interrupt drops the write without logging; try-with-resources still closes the
              // channel.
              return;
            }
          }
          retries++;
        }

        if (lock == null) {
          throw new IOException("Unable to acquire lock on file");
        }

        StringBuilder sb = new StringBuilder();
        for (Object r : replications) {
          sb.append(mapper.writeValueAsString(r));
          // Each record becomes one JSON text followed by a blank line; two records produce two
          // JSON texts, each followed by two newlines.
          sb.append("\n\n");
        }

        // Uses the platform default charset; closing the channel at the end of the try block
        // releases the lock.
        fileChannel.write(ByteBuffer.wrap(sb.toString().getBytes()));
      }

    } catch (IOException e) {
      // Jackson serialization errors are also IOExceptions, so they, like a failure to lock, are
      // logged here and not thrown to the caller.
      log.error("Unable to persist data to json file.", e);
    }
  }
}
