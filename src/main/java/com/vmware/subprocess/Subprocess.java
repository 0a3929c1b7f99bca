/*
 * Runs an external command directly (no shell) and captures its standard output and error in
 * memory through pump threads. The command's standard input is fed from an optional string, then
 * closed. The caller waits up to a timeout; on expiry the child is destroyed and a timeout
 * exception carries the partial output, otherwise a ShellResult is built and its exit code
 * checked.
 */
package com.vmware.subprocess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Subprocess {

  private static final Logger log = LoggerFactory.getLogger(Subprocess.class);
  protected static final String UTF8 = "UTF-8";

  /**
   * Builds the pump that copies one child stream into a capture buffer, so callers can substitute
   * a subclass such as a line-based pump.
   */
  public static interface PumpFactory {
    PumpThread pumpThread(InputStream in, OutputStream out);
  }

  public static final long DEFAULT_TIMEOUT = 30000L;

  /**
   * Milliseconds each pump is joined for once the child has exited or been destroyed.
   */
  protected static final long CHILD_WAIT_TIMEOUT = 5000L;

  public static ShellResult exec(String... args) throws IOException {
    // Expects exit code 0, sends no input, adds no environment entries and uses the 30-second
    // default timeout.
    return exec(0, null, null, args);
  }

  public static ShellResult exec(long timeout, String... args) throws IOException {
    return exec(0, timeout, null, null, args);
  }

  public static ShellResult exec(Integer expectedExitCode, String stdIn, Map<String, String> env, String... args)
      throws IOException {
    return exec(expectedExitCode, DEFAULT_TIMEOUT, stdIn, env, args);
  }

  public static ShellResult exec(Integer expectedExitCode, long timeout, String stdIn, Map<String, String> env,
      String... args) throws IOException {
    // Default pumps copy raw bytes; no stdin pump factory is given.
    return exec(expectedExitCode, timeout, stdIn, env, (in, out) -> new PumpThread(in, out), null, args);
  }

  public static ShellResult exec(Integer expectedExitCode, long timeout, String stdIn, Map<String, String> env,
      PumpFactory stdOutPump, PumpFactory stdInPump, String... args) throws IOException {

    ByteArrayOutputStream stdOut = new ByteArrayOutputStream();
    ByteArrayOutputStream stdErr = new ByteArrayOutputStream();
    try {
      ProcessBuilder builder = new ProcessBuilder(Arrays.asList(args));
      if (env != null) {
        // Entries are added on top of the inherited environment, replacing any with the same key.
        builder.environment().putAll(env);
      }
      final Process proc = builder.start();
      final PumpThread outThread = stdOutPump.pumpThread(proc.getInputStream(), stdOut);
      final PumpThread errThread = stdOutPump.pumpThread(proc.getErrorStream(), stdErr);
      // Pumps start before input is written so a child that fills its output pipe while still
      // reading input cannot block both sides.
      outThread.start();
      errThread.start();
      if (stdIn != null) {
        // Encodes with the platform default charset, while captured output is decoded as UTF-8.
        proc.getOutputStream().write(stdIn.getBytes());
      }
      // Closing always signals end of input, even when nothing was written, so a child reading
      // stdin can finish.
      proc.getOutputStream().close();

      boolean completed;
      try {
        completed = proc.waitFor(timeout, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException(e);
      }
      // Output captured before the timeout stays in the buffers.
      if (!completed) {
        proc.destroy();
        outThread.abort();
        errThread.abort();
      }

      // drain the child streams or give up after a timeout to prevent an endless
      // child from hanging the processing loop
      try {
        // Example: with a 30000 ms timeout and a hung child, waitFor returns false after 30 s,
        // then each pump is joined for up to 5 s, so the call can take about 40 s before throwing.
        outThread.join(CHILD_WAIT_TIMEOUT);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException(e);
      }
      try {
        errThread.join(CHILD_WAIT_TIMEOUT);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException(e);
      }

      if (outThread != null) {
        // Pump failures surface here, before timeout or exit-code handling; stdout's failure is
        // reported ahead of stderr's.
        outThread.rethrow();
      }
      if (errThread != null) {
        errThread.rethrow();
      }

      if (!completed) {
        // A pump still alive after its join means the pipe is still open, for example held by a
        // grandchild that inherited it.
        if (outThread.isAlive() || errThread.isAlive()) {
          log.error("Child process or one of its children failed to terminate!");
        }
        throw new SubprocessTimeoutException(new String(stdOut.toByteArray(), UTF8), new String(stdErr.toByteArray(), UTF8));
      }
      // exitValue cannot fail here because completed is true only once the process has exited.
      return new ShellResult(proc.exitValue(), new String(stdOut.toByteArray(), UTF8), new String(stdErr.toByteArray(), UTF8))
          .checkExitCode(expectedExitCode);
    } finally {
      try {
        stdOut.close();
      } catch (Exception e) {
      }
      try {
        stdErr.close();
      } catch (Exception e) {
      }
    }
  }
}
