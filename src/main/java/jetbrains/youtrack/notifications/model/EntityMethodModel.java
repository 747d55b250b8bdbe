/*
 * Makes one named method of an EntityWrapper callable from a template, and EntityModel creates it
 * when a lookup name is a method rather than a property. exec invokes the method on the wrapper
 * with or without arguments and wraps the return value with the BeansWrapper. Any runtime failure
 * becomes a TemplateModelException naming the method.
 */
package jetbrains.youtrack.notifications.model;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.Iterator;
import java.util.List;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.workflow.wrappers.EntityWrapper;

@SuppressWarnings(value = "unchecked")
public class EntityMethodModel implements TemplateMethodModelEx {
  private EntityWrapper entityAccessWrapper;
  private BeansWrapper wrapper;
  private String methodName;

  public EntityMethodModel(String method, EntityWrapper accessor, BeansWrapper wrapper) {
    this.methodName = method;
    this.entityAccessWrapper = accessor;
    this.wrapper = wrapper;
  }

  @Override
  public Object exec(List argumnets) throws TemplateModelException {
    try {
      if (argumnets == null || argumnets.isEmpty()) {
        return this.wrapper.wrap(entityAccessWrapper.invoke(methodName));
      }

      Object[] args = unwrapArgumentsSafely(argumnets);
      return this.wrapper.wrap(entityAccessWrapper.invoke(methodName, args));
    } catch (RuntimeException re) {
      throw new TemplateModelException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EntityMethodModel.Method", methodName), re);
    }
  }

  private Object[] unwrapArgumentsSafely(List arguments) throws TemplateModelException {
    Object[] args = null;
    // exec never passes null here because it handles a null or empty list first. Arguments keep
    // their template order in the array.
    if (arguments != null) {
      int size = arguments.size();
      args = new Object[size];

      Iterator it = arguments.iterator();

      int i = 0;
      while (it.hasNext()) {
        TemplateModel model = (TemplateModel) it.next();

        Object unwrapped;

        // Entity and sequence models give their own accessor, so the called method gets the
        // EntityWrapper or WorkflowSequence itself. All other models go through
        // BeansWrapper.unwrap.
        if (model instanceof SafelyAccessible) {
          unwrapped = ((SafelyAccessible) model).getAccessor();
        } else {
          unwrapped = this.wrapper.unwrap(model);
        }

        args[i++] = unwrapped;
      }
    }
    return args;
  }
}
