package com.vmware.va.net;

/**
 * The static hostname of the host.
 */
public class HostnameInfo {

  public String hostname;

  public HostnameInfo(String hostname) {
    this.hostname = hostname;
  }
}
