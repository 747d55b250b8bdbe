// Stand-in for the host web layer's component refresh: the component built again, as the new HTML of its element.
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.TBuilderContext;

public class HtmlTemplate {
  public static ResponseAction refresh(TemplateComponent component) {
    TBuilderContext builderContext = new TBuilderContext();
    TemplateComponent.buildTemplateComponent(component, builderContext);
    return new ResponseAction("refresh", component.getRefreshElementId(), builderContext.toString());
  }
}
