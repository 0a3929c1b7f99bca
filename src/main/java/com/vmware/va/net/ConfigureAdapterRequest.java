package com.vmware.va.net;

/**
 * The configuration to apply to a NIC. address, gateway and mtu are used by the static modes; the
 * gateway and mtu may be null.
 */
public class ConfigureAdapterRequest {

  public AdapterConfigMode configMode;
  public String address;
  public String gateway;
  public Integer mtu;
}
