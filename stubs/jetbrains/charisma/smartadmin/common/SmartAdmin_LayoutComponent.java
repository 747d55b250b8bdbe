// Stand-in for the host's administration layout: a plain HTML page (title from the "title" parameter) around the
// page's component, with the page's scripts at the end.
package jetbrains.charisma.smartadmin.common;

import java.util.Map;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SmartAdmin_LayoutComponent extends LayoutComponent {
  public SmartAdmin_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "SmartAdmin", templateParameters);
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.append("<!DOCTYPE html>\n<html>\n<head><title>");
    builderContext.append(HtmlStringUtil.html((String) rootMap.get("title")));
    builderContext.append("</title></head>\n<body class=\"smartadmin\">\n");
    TemplateComponent.buildTemplateComponent(getNestedTemplateComponent(), builderContext);
    builderContext.append("<script>\n");
    builderContext.addContentPlaceholder("__JAVASCRIPT_CONTENT__");
    builderContext.append("</script>\n</body>\n</html>\n");
  }
}
