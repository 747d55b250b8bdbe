/*
 * Exposes an EntityWrapper to templates as a hash whose keys are its properties and methods, and
 * as a string through the wrapper's toString. Property values are wrapped by the BeansWrapper, and
 * method names yield an EntityMethodModel bound to this entity. An unknown name raises an
 * InvalidPropertyException.
 */
package jetbrains.youtrack.notifications.model;

import freemarker.ext.beans.BeansWrapper;
import freemarker.ext.beans.InvalidPropertyException;
import freemarker.template.AdapterTemplateModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import jetbrains.youtrack.api.workflow.wrappers.EntityWrapper;

public class EntityModel implements TemplateHashModel, TemplateScalarModel, AdapterTemplateModel, SafelyAccessible {
  private EntityWrapper entityAccessWrapper;
  private BeansWrapper wrapper;

  public EntityModel(EntityWrapper accessor, BeansWrapper wrapper) {
    this.entityAccessWrapper = accessor;
    this.wrapper = wrapper;
  }

  @Override
  public TemplateModel get(String name) throws TemplateModelException {
    try {
      // A name that is both a property and a method resolves to the property.
      if (entityAccessWrapper.hasProperty(name)) {
        return this.wrapper.wrap(entityAccessWrapper.get(name));
      } else {
        if (entityAccessWrapper.hasMethod(name)) {
          return new EntityMethodModel(name, entityAccessWrapper, this.wrapper);
        }
      }
      // InvalidPropertyException is itself a TemplateModelException, so the catch below does not
      // rewrap it. Only runtime failures from the wrapper are rewrapped.
      throw new InvalidPropertyException("No such entity property or method: " + name);
    } catch (RuntimeException re) {
      throw new TemplateModelException("Getting property " + name + " threw an exception", re);
    }
  }

  @Override
  public boolean isEmpty() throws TemplateModelException {
    return entityAccessWrapper == null;
  }

  @Override
  public String getAsString() throws TemplateModelException {
    return entityAccessWrapper.toString();
  }

  @Override
  public Object getAdaptedObject(Class hint) {
    return entityAccessWrapper.getEntity();
  }

  @Override
  public Object getAccessor() {
    return entityAccessWrapper;
  }
}
