/*
 * Reads and changes the hostname, network adapters, DNS settings and static routes by running
 * hostnamectl and a helper script. Changes, and listing routes, run through sudo. The script's
 * JSON standard output is mapped onto model types with Jackson. On a non-zero exit, its standard
 * error is parsed as an ApiError and turned into the provider's exception. User-supplied values
 * pass through argument first, so none can be taken as an option.
 */
package com.vmware.va.net;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.subprocess.ShellResult;
import com.vmware.subprocess.Subprocess;

import java.io.IOException;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkManager {

  private static final Logger log = LoggerFactory.getLogger(NetworkManager.class);

  private static final String SUDO = "/usr/bin/sudo";
  private static final String VCDA_NET = "/opt/vmware/h4/bin/net.py";
  private static final String HOSTNAMECTL = "/usr/bin/hostnamectl";

  private final ObjectMapper objectMapper;
  private final GenericServerExceptionProvider genericServerExceptionProvider;

  public NetworkManager(ObjectMapper objectMapper, GenericServerExceptionProvider genericServerExceptionProvider) {
    this.objectMapper = objectMapper;
    this.genericServerExceptionProvider = genericServerExceptionProvider;
  }

  public HostnameInfo getHostname() {
    try {
      // Uses the overload expecting exit code 0 with the default timeout; trim drops the trailing
      // newline.
      ShellResult shellResult = Subprocess.exec(HOSTNAMECTL, "--static", "status");
      return new HostnameInfo(shellResult.getStdout().trim());
    } catch (IOException e) {
      // Only IOException is wrapped here; runtime failures from the subprocess, such as a timeout,
      // propagate unchanged.
      throw new NetworkConfigurationException("Unable to read the hostname", e);
    }
  }

  public void setHostname(String hostname) {
    try {
      // The command's output is not read.
      Subprocess.exec(SUDO, HOSTNAMECTL, "--static", "set-hostname", argument(hostname));
    } catch (IOException e) {
      throw new NetworkConfigurationException("Unable to set hostname", e);
    }
  }

  public List<AdapterInfo> getNics() {
    return execute(Arrays.asList(VCDA_NET, "nics-status"), listOf(AdapterInfo.class));
  }

  public AdapterInfo getNic(String nic) {
    return execute(Arrays.asList(VCDA_NET, "nic-status", argument(nic)), AdapterInfo.class);
  }

  public AdapterInfo configureNic(String nic, ConfigureAdapterRequest request) {
    log.info("Attempting to reconfigure NIC {}: {}", nic, request);
    List<String> args = new ArrayList<>(Arrays.asList(SUDO, VCDA_NET));
    // Unconfiguring adds only the NIC name; the request's other fields are ignored.
    if (request.configMode == AdapterConfigMode.UNCONFIGURED) {
      args.addAll(Arrays.asList("unconfigure-nic", argument(nic)));
    } else {
      // Translate API call to VCDA_NET compatible invocation
      args.addAll(Arrays.asList("configure-nic", argument(nic)));

      // This check stands alone rather than heading the chain below, so DHCP_V4 gives sudo,
      // net.py, configure-nic, nic, --dhcp4 and matches nothing further.
      if (request.configMode == AdapterConfigMode.DHCP_V4) {
        args.add("--dhcp4");
      }
      if (request.configMode == AdapterConfigMode.DHCP_V6) {
        args.add("--dhcp6");
      } else if (request.configMode == AdapterConfigMode.SLAAC_V6) {
        args.add("--slaac");
      } else if (request.configMode == AdapterConfigMode.STATIC_V4 || request.configMode == AdapterConfigMode.STATIC_V6) {
        // Example: STATIC_V4 with address x, no gateway and MTU 1500 appends --static, -a, x, -g,
        // an empty string, -m, 1500.
        args.add("--static");
        args.add("-a");
        args.add(argument(request.address));

        args.add("-g");
        if (request.gateway != null) {
          args.add(argument(request.gateway));
        } else {
          // An empty value keeps each flag paired with an argument.
          args.add("");
        }

        args.add("-m");
        if (request.mtu != null) {
          args.add(request.mtu.toString());
        } else {
          args.add("");
        }
      }
    }
    AdapterInfo adapterInfo = execute(args, AdapterInfo.class);
    log.info("Successful adapter reconfiguration {}", adapterInfo);
    return adapterInfo;
  }

  /**
   * Here we are going to wait up to five seconds for linux to assign an ip address to one of its adapters. We will
   * return when one of the addresses has been assigned or five seconds elapses.
   */
  protected void waitForInterfaceAddress(String nic) {
    log.info("Waiting for network address.");
    try {
      // Up to five checks one second apart, so this returns after roughly five seconds at most; an
      // interface not yet present counts as not ready.
      for (int i = 0; i < 5; i++) {
        NetworkInterface networkInterface = NetworkInterface.getByName(nic);
        if (networkInterface == null) {
          Thread.sleep(1000);
        } else {
          List<InterfaceAddress> addresses = networkInterface.getInterfaceAddresses();
          if (!addresses.isEmpty()) {
            return;
          } else {
            Thread.sleep(1000);
          }
        }
      }
    } catch (Exception e) {
      // Any failure, including an interrupted sleep, is logged, and the method returns normally.
      log.info("Couldn't wait for network address", e);
    }
  }

  public DnsConfig getDnsConfig() {
    return execute(Arrays.asList(VCDA_NET, "dns-status"), DnsConfig.class);
  }

  public void configureDns(DnsConfig dnsConfig) {
    log.info("Attempting to apply DNS configuration changes {}", dnsConfig);
    List<String> args = new ArrayList<>(Arrays.asList(SUDO, VCDA_NET, "configure-dns"));
    args.add("--servers");
    // Each server and domain is checked; empty lists leave a flag with no values after it.
    for (String server : dnsConfig.servers) {
      args.add(argument(server));
    }
    args.add("--search-domains");
    for (String searchDomain : dnsConfig.searchDomains) {
      args.add(argument(searchDomain));
    }
    // Runs with the Void marker, so the script's output is not parsed.
    execute(args);
    log.info("The DNS configuration was reconfigured successfully");
  }

  public List<StaticRoute> getStaticRoutes(String adapterName) {
    return execute(Arrays.asList(SUDO, VCDA_NET, "list-routes", argument(adapterName)), listOf(StaticRoute.class));
  }

  public List<StaticRoute> addStaticRoute(String adapterName, StaticRoute staticRoute) {
    log.info("Attempting to add a new static route for {} - {}", adapterName, staticRoute);
    // The script's output after the change is parsed and returned as the adapter's route list.
    List<String> args = Arrays.asList(
        SUDO, VCDA_NET, "add-route",
        argument(adapterName),
        argument(staticRoute.destination),
        argument(staticRoute.gateway),
        Integer.toString(staticRoute.metric));
    List<StaticRoute> routes = execute(args, listOf(StaticRoute.class));
    log.info("Static route created successfully!");
    return routes;
  }

  public List<StaticRoute> removeStaticRoute(String adapterName, StaticRoute staticRoute) {
    log.info("Attempting to remove static route for {} - {}", adapterName, staticRoute);
    List<String> args = Arrays.asList(
        SUDO, VCDA_NET, "remove-route",
        argument(adapterName),
        argument(staticRoute.destination),
        argument(staticRoute.gateway),
        Integer.toString(staticRoute.metric));
    List<StaticRoute> routes = execute(args, listOf(StaticRoute.class));
    log.info("Static route removed successfully!");
    return routes;
  }

  /**
   * Rejects values starting with '-' so the helper script cannot read one as an option; null
   * passes through unchanged.
   */
  private static String argument(String value) {
    if (value != null && value.startsWith("-")) {
      throw new IllegalArgumentException("Invalid argument: " + value);
    }
    return value;
  }

  /**
   * A Class object cannot express List<StaticRoute>, so a Jackson collection type is built for
   * generic deserialization.
   */
  protected JavaType listOf(Class<?> cls) {
    return objectMapper.getTypeFactory().constructCollectionType(List.class, cls);
  }

  protected void execute(List<String> args) {
    // The Void type tells the general execute to skip parsing stdout and return null.
    execute(args, objectMapper.constructType(Void.class));
  }

  protected <T> T execute(List<String> args, Class<T> cls) {
    return execute(args, objectMapper.constructType(cls));
  }

  protected <T> T execute(List<String> args, JavaType javaType) {
    try {
      // Passes null as the expected exit code and checks the exit code itself below, with a
      // 10-second timeout, no stdin and the inherited environment.
      ShellResult shellResult = Subprocess.exec(null, 10000L, null, null, args.toArray(new String[0]));
      if (shellResult.getExitCode() != 0) {
        // If stderr is not valid JSON, Jackson throws an IOException, which ends up wrapped below
        // instead of becoming an ApiError.
        ApiError apiError = objectMapper.readValue(shellResult.getStderr(), ApiError.class);
        throw genericServerExceptionProvider.get(apiError);
      }

      if (Void.class.equals(javaType.getRawClass())) {
        return null;
      }
      return objectMapper.readValue(shellResult.getStdout(), javaType);
    } catch (IOException e) {
      // Covers failures to start or wait for the command and JSON parsing errors, rethrown
      // unchecked.
      throw new RuntimeException(e);
    }
  }
}
