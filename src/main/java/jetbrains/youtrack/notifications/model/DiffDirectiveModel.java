/*
 * Implements a FreeMarker directive that writes the HTML diff of an old and a new text, built by
 * DiffUtil.toHtmlDiff, straight to the template output. execute rejects a body, loop variables and
 * an empty parameter map. It then reads every parameter through findParam, which turns a missing
 * or NullModel value into null or an error and any other value into a string.
 */
package jetbrains.youtrack.notifications.model;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.io.IOException;
import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.DiffUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class DiffDirectiveModel implements TemplateDirectiveModel {

  public static final String DIFF_DIRECTIVE_NAME = "diff";

  // parameter names
  private static final String PARAMS_OLD_TEXT_NAME = "oldText";
  private static final String PARAMS_NEW_TEXT_NAME = "newText";
  private static final String PARAMS_INS_STYLE_NAME = "insStyle";
  private static final String PARAMS_DEL_STYLE_NAME = "delStyle";

  @SuppressWarnings("unchecked")
  @Override
  public void execute(Environment environment, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body)
      throws TemplateException, IOException {
    // Only the bodiless form is accepted. Nested content gives a non-null body, and the error text
    // is the directive name followed by the localized message.
    if (body != null) {
      throw new TemplateModelException(DIFF_DIRECTIVE_NAME +
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("notifications.directive_doesnt_allow_not_empty_body", new Object[0]));
    }
    if (loopVars.length != 0) {
      throw new TemplateModelException(DIFF_DIRECTIVE_NAME +
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("notifications.directive_doesnt_allow_loop_variables", new Object[0]));
    }
    if (params.isEmpty()) {
      throw new TemplateModelException(DIFF_DIRECTIVE_NAME +
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("notifications.directive_doesnt_allow_no_parameters", new Object[0]));
    }

    // The texts may be absent and then reach toHtmlDiff as null. Both style parameters are
    // required, so a missing insStyle or delStyle fails the call.
    String oldText = findParam(params, PARAMS_OLD_TEXT_NAME, false);
    String newText = findParam(params, PARAMS_NEW_TEXT_NAME, false);
    String insStyle = findParam(params, PARAMS_INS_STYLE_NAME, true);
    String delStyle = findParam(params, PARAMS_DEL_STYLE_NAME, true);
    String result = DiffUtil.toHtmlDiff(oldText, newText, null, null, null, insStyle, delStyle, null);
    environment.getOut().write(result);
  }

  private String findParam(Map params, String name, boolean notNull) throws TemplateModelException {
    Object value = params.get(name);

    // An absent key and a key bound to NullModel count the same. With notNull true this throws the
    // localized missing-parameter error naming the key.
    if (value == null || value instanceof NullModel) {
      if (notNull) {
        throw new TemplateModelException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DiffDirectiveModel.The_{0}_parameter missed", name));
      }
      return null;
    }

    try {
      // A value that is not a scalar model fails the cast. That failure, or any error from
      // getAsString, becomes the localized not-a-string error.
      return ((TemplateScalarModel) value).getAsString();
    } catch (Throwable t) {
      throw new TemplateModelException(
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DiffDirectiveModel.The_{0}_parameter must be a string or can be evaluated to the string", name));
    }
  }
}
