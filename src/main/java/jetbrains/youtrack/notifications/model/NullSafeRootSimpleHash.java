package jetbrains.youtrack.notifications.model;

import freemarker.template.ObjectWrapper;
import freemarker.template.SimpleHash;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.Map;

/**
 * Returns null safe model
 */
public class NullSafeRootSimpleHash implements TemplateHashModel {

  private SimpleHash hashModel;
  private Map root;

  public NullSafeRootSimpleHash(Map m, ObjectWrapper wrapper) {
    this.hashModel = new SimpleHash(m, wrapper);
    this.root = m;
  }

  @Override
  public boolean isEmpty() throws TemplateModelException {
    return this.hashModel.isEmpty();
  }

  @Override
  public TemplateModel get(String key) throws TemplateModelException {
    // look up the raw value in the root map first
    Object result = this.root.get(key);

    // Keys mapped to null give the wrapper's null model. Keys absent from the map give null, so
    // FreeMarker goes on to the shared variables. All other keys are wrapped by the SimpleHash.
    if (result == null) {
      return this.root.containsKey(key) ? this.hashModel.getObjectWrapper().wrap(null) : null;
    }
    return this.hashModel.get(key);
  }
}
