/*
 * Writes the outer HTML document for the release notes view: a head with the escaped title and two
 * inline style rules, then a body holding the nested component and a script element. Indentation
 * goes up once for the body's content and back down before the closing body tag, keeping the two
 * calls balanced.
 */
package jetbrains.youtrack.notifications.releaseNotes;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The release notes page around the nested root component: the "title" layout parameter as the page title, and
 * the page's scripts (the __JAVASCRIPT_CONTENT__ block) at the end.
 */
public class ReleaseNotes_LayoutComponent extends LayoutComponent {
  public ReleaseNotes_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    // ReleaseNotes is passed to LayoutComponent as this layout's name.
    super(templateActionController, "ReleaseNotes", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.append("<!DOCTYPE html>");
    builderContext.appendNewLine();
    builderContext.append("<html>");
    builderContext.appendNewLine();
    builderContext.append("<head>");
    builderContext.append("<meta charset=\"utf-8\"/>");
    builderContext.append("<title>");
    // The title comes from the layout map that ReleaseNotes_RootHtmlTemplateComponent fills in
    // fillLayoutParameters, and it is HTML-escaped before output.
    builderContext.append(HtmlStringUtil.html((String) rootMap.get("title")));
    builderContext.append("</title>");
    builderContext.append("<style>.rn-type {font-weight: bold; margin-top: 1em} .bold {font-weight: bold}</style>");
    builderContext.append("</head>");
    builderContext.appendNewLine();
    builderContext.append("<body>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The nested root component renders here, after the body tag and before the script, so its
    // output lands inside the indented body.
    TemplateComponent.buildTemplateComponent(getNestedTemplateComponent(), builderContext);
    builderContext.appendIndent();
    builderContext.append("<script>");
    builderContext.appendNewLine();
    // This is a named slot in the builder's output, not literal text; the builder fills it later.
    builderContext.addContentPlaceholder("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.append("</body>");
    builderContext.appendNewLine();
    builderContext.append("</html>");
    builderContext.appendNewLine();
  }
}
