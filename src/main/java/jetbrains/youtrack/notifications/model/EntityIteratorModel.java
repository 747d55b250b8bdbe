/*
 * Adapts a plain Java Iterator to FreeMarker's single-pass iterator model, wrapping each element
 * with the given ObjectWrapper as it is read.
 */
package jetbrains.youtrack.notifications.model;

import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;
import freemarker.template.WrappingTemplateModel;

import java.util.Iterator;

public class EntityIteratorModel extends WrappingTemplateModel implements TemplateModelIterator {
  private Iterator iterator;

  public EntityIteratorModel(ObjectWrapper wrapper, Iterator iterator) {
    this.iterator = iterator;
    // WrappingTemplateModel.wrap uses this wrapper, so next() depends on it being set here.
    setObjectWrapper(wrapper);
  }

  @Override
  public boolean hasNext() throws TemplateModelException {
    return this.iterator.hasNext();
  }

  @Override
  public TemplateModel next() throws TemplateModelException {
    Object next = this.iterator.next();
    return this.wrap(next);
  }
}
