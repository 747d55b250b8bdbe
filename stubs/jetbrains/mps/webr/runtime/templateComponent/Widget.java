// Stand-in for the host web layer's widgets: a named element of a component, known by its path.
package jetbrains.mps.webr.runtime.templateComponent;

import webr.framework.runtime.response.ResponseAction;

public class Widget {
  private final String widgetId;

  public Widget(String widgetId) {
    this.widgetId = widgetId;
  }

  public String getWidgetId() {
    return widgetId;
  }

  /** The event of this element, e.g. "Page.find:click". */
  public String getEventName(String event) {
    return widgetId + ":" + event;
  }

  public static String getWidgetId(Widget widget) {
    return widget.getWidgetId();
  }

  public static void addCommandResponseSafe(TemplateComponent component, ResponseAction response) {
    component.addCommandResponse(response);
  }
}
