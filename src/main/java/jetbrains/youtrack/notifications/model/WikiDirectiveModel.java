/*
 * Implements a FreeMarker directive that renders its nested content from wiki markup into HTML. It
 * sends the body through a WikiWriterDecorator bound to the context entity given at construction.
 * An optional markdown parameter decides the markup language, and without any parameters the
 * decorator falls back to the entity's own usesMarkdown property.
 */
package jetbrains.youtrack.notifications.model;

import freemarker.core.Environment;
import freemarker.ext.beans.BeansWrapper;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class WikiDirectiveModel implements TemplateDirectiveModel {

  public static final String WIKI_DIRECTIVE_NAME = "wiki";

  // parameter names
  public static final String WIKI_PARAM_NAME = "markdown";
  private Entity context;


  public WikiDirectiveModel(Entity context) {
    this.context = context;
  }

  @SuppressWarnings({"unchecked"})
  @Override
  public void execute(Environment environment, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
    if (loopVars.length != 0) {
      throw new TemplateModelException(WIKI_DIRECTIVE_NAME + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("notifications.directive_doesnt_allow_loop_variables"));
    }

    // Parameters are read only once a body is known to exist. A bodiless call therefore fails with
    // the missing-body RuntimeException regardless of its parameters.
    if (body != null) {
      BeansWrapper wrapper = (BeansWrapper) environment.getConfiguration().getObjectWrapper();
      Boolean isUsingMarkdown = findParam(params, WIKI_PARAM_NAME, wrapper);
      body.render(new WikiWriterDecorator(environment.getOut(), this.context, isUsingMarkdown));
    } else {
      throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WikiDirectiveModel.Missing_body_in_{0}_directive", WIKI_DIRECTIVE_NAME));
    }
  }

  private Boolean findParam(Map params, String name, BeansWrapper wrapper) throws TemplateModelException {
    // No parameters at all give null, which tells the decorator to use the entity's setting. Once
    // any parameter is given, markdown must be among them and must not be NullModel, so a call
    // with only some other parameter fails.
    if (params.isEmpty()) {
      return null;
    }
    Object value = params.get(name);
    if(value == null || value instanceof NullModel) {
      throw new TemplateModelException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WikiDirectiveModel.The_{0}_parameter_missed", name));
    }

    try {
      Object unwrappedValue = wrapper.unwrap((TemplateModel) value);
      return (Boolean) unwrappedValue;
    } catch (Throwable t) {
      throw new TemplateModelException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WikiDirectiveModel.The_{0}_parameter_must_be_a_Boolean", name));
    }
  }
}
