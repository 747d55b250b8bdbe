/*
 * Implements a FreeMarker directive that renders its nested content unchanged to the current
 * output. execute checks, in order, that no parameters and no loop variables were given and that a
 * body exists. The first two failures raise a TemplateModelException prefixed with the directive
 * name, while a missing body raises a plain RuntimeException.
 */
package jetbrains.youtrack.notifications.model;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class L10nDirectiveModel implements TemplateDirectiveModel {

  public static final String L10N_DIRECTIVE_NAME = "l10n";


  @SuppressWarnings({"unchecked"})
  @Override
  public void execute(Environment environment, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
    if (!params.isEmpty()) {
      throw new TemplateModelException(L10N_DIRECTIVE_NAME + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WikiDirectiveModel.directive_doesn_t_allow_any_parameters"));
    }

    if (loopVars.length != 0) {
      throw new TemplateModelException(L10N_DIRECTIVE_NAME + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("notifications.directive_doesnt_allow_loop_variables"));
    }
    // The body is rendered into the same writer, so its output appears exactly where the directive
    // stands.
    if (body != null) {
      body.render(environment.getOut());
    } else {
      throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("L10nDirectiveModel.Missing_body_in_{0}_directive", L10N_DIRECTIVE_NAME));
    }
  }
}
