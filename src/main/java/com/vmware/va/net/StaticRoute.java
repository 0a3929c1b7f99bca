package com.vmware.va.net;

/**
 * A static route of a NIC.
 */
public class StaticRoute {

  public String destination;
  public String gateway;
  public int metric;
}
