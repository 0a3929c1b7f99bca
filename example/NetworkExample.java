import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.va.net.NetworkManager;

/**
 * A caller of NetworkManager: prints the hostname, the NICs and the DNS configuration as JSON.
 */
public class NetworkExample {

  public static void main(String[] args) throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    NetworkManager manager = new NetworkManager(mapper, new GenericServerExceptionProvider());
    System.out.println("hostname: " + manager.getHostname().hostname);
    System.out.println("NICs: " + mapper.writeValueAsString(manager.getNics()));
    System.out.println("DNS: " + mapper.writeValueAsString(manager.getDnsConfig()));
  }
}
