// Stand-in for the host web layer's content builder: runs a builder closure in a fresh page for a component.
package jetbrains.mps.webr.runtime.util;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import webr.framework.textBuilder.TBuilderContext;

public class ContentBuilder {
  /** The text the closure writes while the component is the current one. */
  public static String toString(_FunctionTypes._void_P1_E0<TBuilderContext> content, boolean streamed, TemplateComponent component) {
    TBuilderContext builderContext = new TBuilderContext();
    builderContext.pushCurrentTemplateComponent(component);
    content.invoke(builderContext);
    builderContext.popCurrentTemplateComponent();
    return builderContext.toString();
  }
}
