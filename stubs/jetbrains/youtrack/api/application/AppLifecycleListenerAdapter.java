// Stand-in for the host's application API: a lifecycle listener with nothing to do by default.
package jetbrains.youtrack.api.application;

public abstract class AppLifecycleListenerAdapter implements AppLifecycleListener {
  public void start() {
  }

  public void stop() {
  }
}
