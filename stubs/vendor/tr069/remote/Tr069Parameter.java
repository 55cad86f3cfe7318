// Stand-in for the vendor TR-069 agent's parameter record (a parcel across processes; a plain object here): a name, its value and attributes.
package vendor.tr069.remote;

import java.util.Map;

public class Tr069Parameter {
  public String name;
  public String value;
  public Map<String, String> attributes;
}
