/*
 * Extends the bean model for any Iterable with list-style indexing and counting, plus an iteration
 * view. Each call creates a fresh iterator from the Iterable, so the iterable can be listed more
 * than once.
 */
package jetbrains.youtrack.notifications.model;

import freemarker.ext.beans.BeansWrapper;
import freemarker.ext.beans.IteratorModel;
import freemarker.ext.beans.StringModel;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;
import freemarker.template.TemplateSequenceModel;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class IterableModel extends StringModel implements TemplateCollectionModel, TemplateSequenceModel{

  public IterableModel(Iterable iterable, BeansWrapper wrapper) {
    super(iterable, wrapper);
  }

  @Override
  public TemplateModelIterator iterator() throws TemplateModelException {
    return new IteratorModel(((Iterable)this.object).iterator(), wrapper);
  }

  @Override
  public TemplateModel get(int index) throws TemplateModelException {
    // Lists are read directly; an index past the end gives null.
    if(object instanceof List) {
      return index < ((List)object).size() ? wrap(((List)object).get(index)) : null;
    }
    // Other iterables are walked index + 1 steps. Index 2 over a, b, c returns c, while over a, b
    // the third step finds no element and returns null. A negative index skips the loop and wraps
    // null.
    Iterator it = ((Iterable)this.object).iterator();
    Object value = null;
    for (int i = 0; i <= index; i++) {
      if(!it.hasNext()) {
        return null;
      }
      value = it.next();
    }
    return wrap(value);
  }

  @Override
  public int size() {
    if (object instanceof Collection) {
      return ((Collection)object).size();
    }
    Iterator it = ((Iterable)this.object).iterator();
    int size = 0;
    while (it.hasNext()) {
      it.next();
      size++;
    }
    return size;
  }

  /**
   * Only checks for a first element, so it does not walk the whole iterable.
   */
  public boolean isEmpty() {
    return !((Iterable)this.object).iterator().hasNext();
  }
}
