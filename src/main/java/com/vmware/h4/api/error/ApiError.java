package com.vmware.h4.api.error;

/**
 * An error as the network script reports it, in JSON on stderr.
 */
public class ApiError {

  public String code;
  public String message;
}
