/*
 * Presents a WorkflowSequence of entities to templates as a list, a collection and a string at
 * once. Iteration goes through EntityIteratorModel and indexing through the sequence's own get,
 * and both wrap each element with the same ObjectWrapper. The sequence itself is handed out as
 * both accessor and adapted object, so method calls and unwrapping receive the sequence object.
 */
package jetbrains.youtrack.notifications.model;

import freemarker.template.AdapterTemplateModel;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;
import freemarker.template.TemplateScalarModel;
import freemarker.template.TemplateSequenceModel;

import java.util.Iterator;

import jetbrains.youtrack.api.workflow.wrappers.EntityWrapper;
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence;

public class EntityIterableModel implements TemplateSequenceModel, TemplateCollectionModel, TemplateScalarModel, SafelyAccessible, AdapterTemplateModel {

  private WorkflowSequence iterableAccessor;
  private ObjectWrapper wrapper;

  public EntityIterableModel(WorkflowSequence accessor, ObjectWrapper wrapper) {
    this.iterableAccessor = accessor;
    this.wrapper = wrapper;
  }

  @Override
  public TemplateModelIterator iterator() throws TemplateModelException {
    return new EntityIteratorModel(this.wrapper, this.iterableAccessor.iterator());
  }

  public Object getAccessor() {
    return this.iterableAccessor;
  }

  @Override
  public int size() throws TemplateModelException {
    int result = 0;
    Iterator it = this.iterableAccessor.iterator();
    while (it.hasNext()) {
      it.next();
      result++;
    }
    return result;
  }

  @Override
  public Object getAdaptedObject(Class hint) {
    return iterableAccessor;
  }


  @Override
  public TemplateModel get(int index) throws TemplateModelException {
    return this.wrapper.wrap(iterableAccessor.get(index));
  }

  @Override
  public String getAsString() throws TemplateModelException {
    Iterator<EntityWrapper> it = this.iterableAccessor.iterator();
    if (it.hasNext()) {
      StringBuilder sb = new StringBuilder();
      sb.append(it.next().toString());
      while (it.hasNext()) {
        sb.append(", ").append(it.next().toString());
      }

      return sb.toString();
    }
    return "";
  }
}
