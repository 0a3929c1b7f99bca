/*
 * Drives a real NetworkManager, built with a plain ObjectMapper and the generic exception
 * provider, against the stubbed host programs. Each test writes configuration and reads it back
 * through the matching getters, so the tests share host state: the hostname test restores the old
 * value, the route test removes what it added, and the NIC and DNS tests leave their last settings
 * in place. Script failures are checked as the text GenericServerExceptionProvider builds, the
 * error code, a colon and a space, then the message. Argument screening is checked to throw before
 * any host state changes.
 */
package com.vmware.va.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.GenericServerExceptionProvider;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs against the host programs that stubs/install.sh puts in place.
 */
class NetworkManagerTest {

  private final NetworkManager manager = new NetworkManager(new ObjectMapper(), new GenericServerExceptionProvider());

  private static ConfigureAdapterRequest request(AdapterConfigMode mode, String address, String gateway, Integer mtu) {
    ConfigureAdapterRequest request = new ConfigureAdapterRequest();
    request.configMode = mode;
    request.address = address;
    request.gateway = gateway;
    request.mtu = mtu;
    return request;
  }

  private static StaticRoute route(String destination, String gateway, int metric) {
    StaticRoute route = new StaticRoute();
    route.destination = destination;
    route.gateway = gateway;
    route.metric = metric;
    return route;
  }

  /**
   * Compares by field values because StaticRoute does not override equals; a listed route with a
   * null destination or gateway would throw here.
   */
  private static boolean hasRoute(List<StaticRoute> routes, StaticRoute route) {
    return routes.stream().anyMatch(r -> r.destination.equals(route.destination)
        && r.gateway.equals(route.gateway) && r.metric == route.metric);
  }

  @Test
  void setHostnameIsReadBack() {
    // The old hostname is read first so the finally block can restore it even when the assertion
    // fails.
    String original = manager.getHostname().hostname;
    try {
      manager.setHostname("appliance-test");
      assertEquals("appliance-test", manager.getHostname().hostname);
    } finally {
      manager.setHostname(original);
    }
  }

  @Test
  void staticIpv4IsReadBackWithGetNicAndGetNics() {
    // The address carries its prefix length, and the same prefix form must come back from getNic.
    AdapterInfo info = manager.configureNic("lo", request(AdapterConfigMode.STATIC_V4, "10.0.0.5/24", "10.0.0.1", 1400));
    assertEquals(AdapterConfigMode.STATIC_V4, info.configMode);

    AdapterInfo nic = manager.getNic("lo");
    assertEquals("lo", nic.name);
    assertEquals("10.0.0.5/24", nic.address);
    assertEquals("10.0.0.1", nic.gateway);
    assertEquals(1400, nic.mtu);

    // get() fails the test with NoSuchElementException if getNics does not list lo.
    AdapterInfo listed = manager.getNics().stream().filter(n -> n.name.equals("lo")).findFirst().get();
    assertEquals(AdapterConfigMode.STATIC_V4, listed.configMode);
    assertEquals("10.0.0.5/24", listed.address);
  }

  @Test
  void eachConfigModeReachesTheScript() {
    // With gateway and mtu left null, both must come back null, so unset optional values are not
    // replaced by defaults.
    AdapterInfo v6 = manager.configureNic("lo", request(AdapterConfigMode.STATIC_V6, "fd00::5/64", null, null));
    assertEquals(AdapterConfigMode.STATIC_V6, v6.configMode);
    assertEquals("fd00::5/64", v6.address);
    assertNull(v6.gateway);
    assertNull(v6.mtu);
    // Each non-static mode is sent with no address and must report no address back.
    for (AdapterConfigMode mode : List.of(AdapterConfigMode.DHCP_V4, AdapterConfigMode.DHCP_V6,
        AdapterConfigMode.SLAAC_V6, AdapterConfigMode.UNCONFIGURED)) {
      AdapterInfo info = manager.configureNic("lo", request(mode, null, null, null));
      assertEquals(mode, info.configMode);
      assertNull(info.address);
    }
  }

  @Test
  void dnsIsReadBack() {
    DnsConfig config = new DnsConfig();
    config.servers = List.of("192.0.2.53", "2001:db8::53");
    // An empty search-domain list must round-trip as an empty list, not as null.
    config.searchDomains = List.of();
    manager.configureDns(config);
    DnsConfig read = manager.getDnsConfig();
    assertEquals(config.servers, read.servers);
    assertEquals(List.of(), read.searchDomains);
  }

  @Test
  void staticRouteIsAddedListedAndRemoved() {
    StaticRoute route = route("198.51.100.0/24", "192.0.2.1", 7);
    // addStaticRoute and removeStaticRoute each return the NIC's route list after the change, so
    // the test checks both the returned list and a fresh read.
    assertTrue(hasRoute(manager.addStaticRoute("lo", route), route));
    assertTrue(hasRoute(manager.getStaticRoutes("lo"), route));
    assertFalse(hasRoute(manager.removeStaticRoute("lo", route), route));
    assertFalse(hasRoute(manager.getStaticRoutes("lo"), route));
  }

  @Test
  void scriptErrorsSurfaceAsTheProvidersException() {
    RuntimeException e = assertThrows(RuntimeException.class, () -> manager.getNic("nosuchnic0"));
    assertEquals("NOT_FOUND: No such NIC: nosuchnic0", e.getMessage());

    e = assertThrows(RuntimeException.class,
        () -> manager.configureNic("lo", request(AdapterConfigMode.STATIC_V4, "10.0.0.300/24", null, null)));
    assertEquals("INVALID_ARGUMENT: Invalid address: 10.0.0.300/24", e.getMessage());

    e = assertThrows(RuntimeException.class, () -> manager.removeStaticRoute("lo", route("203.0.113.0/24", "192.0.2.1", 1)));
    // startsWith keeps the rest of the route wording from being pinned.
    assertTrue(e.getMessage().startsWith("NOT_FOUND: No such route"), e.getMessage());
  }

  @Test
  void optionLikeValuesAreRefusedBeforeAnythingRuns() {
    DnsConfig config = new DnsConfig();
    config.servers = List.of("192.0.2.53");
    config.searchDomains = List.of("example.org");
    // A valid configuration goes in first so the later read can show the refused call changed
    // nothing.
    manager.configureDns(config);

    DnsConfig bad = new DnsConfig();
    bad.servers = List.of("192.0.2.54");
    bad.searchDomains = List.of("--servers");
    assertThrows(IllegalArgumentException.class, () -> manager.configureDns(bad));
    assertEquals(List.of("192.0.2.53"), manager.getDnsConfig().servers);
  }

  @Test
  void waitForInterfaceAddressReturnsOnAddressAndGivesUpAfterFiveSeconds() {
    long start = System.currentTimeMillis();
    // lo is expected to have an address already, so the wait returns within a second.
    manager.waitForInterfaceAddress("lo");
    assertTrue(System.currentTimeMillis() - start < 1000L);
    start = System.currentTimeMillis();
    // An unknown NIC must return without throwing after about five seconds, accepted as 4500 to
    // 7000 ms to allow for timer slack.
    manager.waitForInterfaceAddress("nosuchnic0");
    long waited = System.currentTimeMillis() - start;
    assertTrue(waited >= 4500L && waited < 7000L, "waited " + waited);
  }
}
