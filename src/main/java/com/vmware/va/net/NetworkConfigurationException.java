package com.vmware.va.net;

/**
 * Thrown when a host network command cannot be run.
 */
public class NetworkConfigurationException extends RuntimeException {

  public NetworkConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }
}
