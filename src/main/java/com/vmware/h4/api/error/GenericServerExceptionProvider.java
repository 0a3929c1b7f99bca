package com.vmware.h4.api.error;

/**
 * Turns an ApiError into the exception that reports it.
 */
public class GenericServerExceptionProvider {

  public RuntimeException get(ApiError apiError) {
    return new RuntimeException(apiError.code + ": " + apiError.message);
  }
}
