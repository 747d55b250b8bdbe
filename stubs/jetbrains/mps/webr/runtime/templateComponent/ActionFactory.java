// Stand-in for the host web layer's controllers: a named address (the first path segment) that makes an action
// per request.
package jetbrains.mps.webr.runtime.templateComponent;

public abstract class ActionFactory {
  private final String name;

  public ActionFactory(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** idParameterValue: the path segment after the name, or null; windowId: the browser window served. */
  public abstract ActionController createAction(String idParameterValue, String windowId);
}
