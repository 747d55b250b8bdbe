// Stand-in for the host's web application manager: the application's name, version and build, from the settings
// host.application.name, host.application.version and host.application.build.
package webr.framework.controller;

public class CentralManager {
  public String getApplicationName() {
    return System.getProperty("host.application.name", "Issue Tracker");
  }

  public String getAppicationVersion() {
    return System.getProperty("host.application.version", "1.0");
  }

  public String getAppicationBuild() {
    return System.getProperty("host.application.build", "1");
  }
}
