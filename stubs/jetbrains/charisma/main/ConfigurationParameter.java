// Stand-in for the host's configuration parameters: they are system properties (the start loads its settings file into them).
package jetbrains.charisma.main;

public class ConfigurationParameter {
  public static String getParameter(String name) {
    return System.getProperty(name);
  }
}
