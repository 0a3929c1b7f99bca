package com.vmware.subprocess;

/**
 * Exit code and captured output of a finished child process.
 */
public class ShellResult {

  public final int exitCode;
  public final String stdout;
  public final String stderr;

  public ShellResult(int exitCode, String stdout, String stderr) {
    this.exitCode = exitCode;
    this.stdout = stdout;
    this.stderr = stderr;
  }

  public int getExitCode() {
    return exitCode;
  }

  public String getStdout() {
    return stdout;
  }

  public String getStderr() {
    return stderr;
  }

  /**
   * Returns this result, or throws BadExitCodeException when the exit code differs from the
   * expected one. A null expected code means no check.
   */
  public ShellResult checkExitCode(Integer expectedExitCode) {
    if (expectedExitCode != null && expectedExitCode != exitCode) {
      throw new BadExitCodeException(this);
    }
    return this;
  }
}
