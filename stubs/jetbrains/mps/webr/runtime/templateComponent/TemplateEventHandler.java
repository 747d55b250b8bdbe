// Stand-in for the host web layer's events: the handler of one named event of a component.
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class TemplateEventHandler {
  private final String eventName;
  private final _FunctionTypes._void_P0_E0 body;

  public TemplateEventHandler(String eventName, _FunctionTypes._void_P0_E0 body) {
    this.eventName = eventName;
    this.body = body;
  }

  /** For handlers that override handle(). */
  public TemplateEventHandler(String eventName) {
    this(eventName, null);
  }

  public String getEventName() {
    return eventName;
  }

  public void handle() {
    body.invoke();
  }
}
