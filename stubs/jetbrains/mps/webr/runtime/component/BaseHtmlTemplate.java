// Stand-in for the host web layer's page messages: an info or error message shown to the user of a component.
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import webr.framework.runtime.response.ResponseAction;

public class BaseHtmlTemplate {
  public static ResponseAction showInfoMessage(TemplateComponent component, String message) {
    return new ResponseAction("info", null, message);
  }

  public static ResponseAction showErrorMessage(TemplateComponent component, String message) {
    return new ResponseAction("error", null, message);
  }
}
