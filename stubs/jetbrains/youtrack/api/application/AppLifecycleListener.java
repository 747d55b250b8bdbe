// Stand-in for the host's application API: a part that the host starts and stops with the application.
package jetbrains.youtrack.api.application;

public interface AppLifecycleListener {
  void start();

  void stop();
}
