// Stand-in for the host web layer's component factories: makes a component by name.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

public interface ITemplateFactory {
  TemplateComponent create();

  TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params);
}
