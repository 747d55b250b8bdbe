// Stand-in for the host web layer's actions: a request for a page, which builds the page's component tree.
package jetbrains.mps.webr.runtime.templateComponent;

import webr.framework.textBuilder.TBuilderContext;

public abstract class TemplateActionController extends ActionController {
  private final boolean transactional;

  public TemplateActionController(String name, String windowId, ActionFactory actionFactory, boolean transactional) {
    super(name, windowId, actionFactory);
    this.transactional = transactional;
  }

  /** The component to build (the page's layout), or null when the user may not see the page. */
  public abstract TemplateComponent createTemplateComponent(TBuilderContext builderContext);

  /** The page is built and its events run in a store transaction. */
  public boolean isTransactional() {
    return transactional;
  }

  public boolean isStreamedOutput() {
    return false;
  }
}
