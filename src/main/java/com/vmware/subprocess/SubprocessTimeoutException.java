package com.vmware.subprocess;

/**
 * Thrown when the child outlives its timeout, holding the output captured until then.
 */
public class SubprocessTimeoutException extends RuntimeException {
  
  public final String stdout;
  public final String stderr;
  
  public SubprocessTimeoutException(String stdout, String stderr) {
    this.stdout=stdout;
    this.stderr=stderr;
  }
}
