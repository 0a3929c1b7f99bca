/*
 * Unchecked exception that wraps a ShellResult and builds its message from that result's exit
 * code.
 */
package com.vmware.subprocess;

public class BadExitCodeException extends RuntimeException {

   public final ShellResult shellResult;

   public BadExitCodeException(ShellResult shellResult) {
      this.shellResult = shellResult;
   }

   @Override
   public String getMessage() {
      return "Bad ExitCode: " + shellResult.exitCode;
   }
}
