package com.vmware.va.net;

/**
 * A NIC and its configuration, as the network script reports it.
 */
public class AdapterInfo {

  public String name;
  public AdapterConfigMode configMode;
  public String address;
  public String gateway;
  public Integer mtu;
}
