/*
 * Background thread that copies bytes from an input stream to an output stream in 4096-byte chunks
 * until end of stream or until aborted. A failure is not thrown on this thread: it is stored in a
 * volatile field, and the thread that started the pump calls rethrow after joining it. Neither
 * stream is closed here.
 */
package com.vmware.subprocess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PumpThread extends Thread {

  private static final Logger log = LoggerFactory.getLogger(PumpThread.class);

  /**
   * Null after a clean run; otherwise the failure, with checked exceptions wrapped in
   * RuntimeException.
   */
  protected volatile RuntimeException t;
  protected final InputStream in;
  protected final OutputStream out;
  protected volatile boolean aborted = false;

  private static final int BUF_SIZE = 4096;

  public PumpThread(InputStream in, OutputStream out) {
    this.in = in;
    this.out = out;
  }

  @Override
  public void run() {
    try {
      copy(in, out);
      t = null;
    } catch (Exception e) {
      if (e instanceof RuntimeException) {
        t = (RuntimeException) e;
      } else {
        t = new RuntimeException(e);
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("ProcessMonitorThread exit: {}", getName());
    }
  }

  public long copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[BUF_SIZE];

    int read;
    long total = 0;
    // The abort flag is read only between reads, so a read already in progress completes first.
    while (!aborted && -1 != (read = in.read(buf))) {
      out.write(buf, 0, read);
      total += read;
    }
    if (log.isTraceEnabled()) {
      log.trace("Total bytes copied: {}, in thread {}", total, getName());
    }
    return total;
  }

  /**
   * Sets the flag before interrupting so the copy loop stops at its next check.
   */
  public void abort() {
    if (log.isDebugEnabled()) {
      log.debug("ProcessMonitorThread interrupted: {}", getName());
    }
    aborted = true;
    interrupt();
  }

  /**
   * Meant to be called after the thread has finished; does nothing if no failure was recorded.
   */
  public void rethrow() {
    if (t != null) {
      throw t;
    }
  }
}
