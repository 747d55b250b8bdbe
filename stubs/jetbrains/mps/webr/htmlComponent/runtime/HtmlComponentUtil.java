// Stand-in for the host web layer's HTML components: the extra attributes a component's parameters give its element.
package jetbrains.mps.webr.htmlComponent.runtime;

import webr.framework.textBuilder.TBuilderContext;

public class HtmlComponentUtil {
  /** The stand-in's components take no attribute parameters, so no attribute is added. */
  public static void addTemplateParamAttributes(TBuilderContext builderContext) {
  }
}
