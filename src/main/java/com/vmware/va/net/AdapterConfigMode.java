package com.vmware.va.net;

/**
 * How a NIC gets its address.
 */
public enum AdapterConfigMode {
  UNCONFIGURED, DHCP_V4, DHCP_V6, SLAAC_V6, STATIC_V4, STATIC_V6
}
