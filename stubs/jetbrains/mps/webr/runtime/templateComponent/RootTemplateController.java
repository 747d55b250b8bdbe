// Stand-in for the host web layer's controllers: the controller of a page.
package jetbrains.mps.webr.runtime.templateComponent;

public abstract class RootTemplateController extends ActionFactory {
  public RootTemplateController(String name) {
    super(name);
  }
}
