// Stand-in for the host web layer's layouts: the page around a page's component (the nested one).
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

public abstract class LayoutComponent extends TemplateComponent {
  private TemplateComponent nestedTemplateComponent;

  public LayoutComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public void setNestedTemplateComponent(TemplateComponent nestedTemplateComponent) {
    this.nestedTemplateComponent = nestedTemplateComponent;
  }

  public TemplateComponent getNestedTemplateComponent() {
    return nestedTemplateComponent;
  }
}
