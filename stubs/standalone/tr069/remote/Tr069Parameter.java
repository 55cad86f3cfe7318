// Stand-in for the standalone TR-069 agent's parameter record (a parcel across processes; a plain object here): a name, its value and attributes.
package standalone.tr069.remote;

import java.util.Map;

public class Tr069Parameter {
  public String name;
  public String value;
  public Map<String, String> attributes;
}
