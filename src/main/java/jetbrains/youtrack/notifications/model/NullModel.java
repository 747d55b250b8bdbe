/*
 * Represents a missing value that survives any further access in a template. Hash lookups and
 * method calls return the same instance, so a chain such as x.a.b() keeps yielding it. It reads as
 * empty, has size 0, prints as "null" and gives null for any index. Directive parameter lookups
 * treat it like an absent parameter.
 */
package jetbrains.youtrack.notifications.model;

import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;
import freemarker.template.TemplateSequenceModel;

import java.util.List;

public class NullModel implements TemplateSequenceModel, TemplateHashModel, TemplateScalarModel, TemplateMethodModelEx {
  @Override
  public boolean isEmpty() throws TemplateModelException {
    return true;
  }

  @Override
  public String getAsString() throws TemplateModelException {
    return "null";
  }

  @Override
  public TemplateModel get(String key) throws TemplateModelException {
    return this;
  }

  @Override
  public Object exec(List arguments) throws TemplateModelException {
    return this;
  }

  @Override
  public int size() throws TemplateModelException {
    return 0;
  }

  @Override
  public TemplateModel get(int index) throws TemplateModelException {
    return null;
  }
}
