package com.vmware.va.net;

import java.util.List;

/**
 * DNS servers and search domains.
 */
public class DnsConfig {

  public List<String> servers;
  public List<String> searchDomains;
}
