/*
 * Implements a FreeMarker directive that writes the stack trace of the Throwable passed as its
 * throwable parameter to the template output, using ExceptionUtil.stackTraceToString. execute
 * rejects a body, loop variables and an empty parameter map. findParam then unwraps the parameter
 * with the configuration's object wrapper and checks that it is a Throwable.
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

import jetbrains.charisma.errors.ExceptionUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class StacktraceDirectiveModel implements TemplateDirectiveModel {

    public static final String STACKTRACE_DIRECTIVE_NAME = "stacktrace";

    // parameter names
    private static final String PARAMS_THROWABLE_NAME = "throwable";

    @SuppressWarnings("unchecked")
    @Override
    public void execute(Environment environment, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body)
            throws TemplateException, IOException {
        // Unlike the other two checks, a body fails with a plain RuntimeException rather than a
        // TemplateModelException.
        if (body != null) {
            throw new RuntimeException(STACKTRACE_DIRECTIVE_NAME +
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("notifications.directive_doesnt_allow_not_empty_body"));
        }
        if (loopVars.length != 0) {
            throw new TemplateModelException(STACKTRACE_DIRECTIVE_NAME +
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("notifications.directive_doesnt_allow_loop_variables"));
        }
        if (params.isEmpty()) {
            throw new TemplateModelException(STACKTRACE_DIRECTIVE_NAME +
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("notifications.directive_doesnt_allow_no_parameters"));
        }
        // The cast requires the configuration to use a BeansWrapper or a subclass; another wrapper
        // type throws a ClassCastException here.
        BeansWrapper wrapper = (BeansWrapper) environment.getConfiguration().getObjectWrapper();

        // A non-empty map without a throwable key still fails inside findParam with the
        // missing-parameter error. Extra parameters are ignored.
        Throwable exception = findParam(params, PARAMS_THROWABLE_NAME, wrapper);

        String result = ExceptionUtil.stackTraceToString(exception);
        environment.getOut().write(result);
    }

    private Throwable findParam(Map params, String name, BeansWrapper wrapper) throws TemplateModelException {
        final Object value = params.get(name);
        if (value != null) {
            try {
                // Any error from unwrapping becomes the localized must-be-a-Throwable error. So
                // does the ClassCastException thrown when the unwrapped object is not a Throwable.
                Object unwrappedValue = wrapper.unwrap((TemplateModel) value);
                return (Throwable) unwrappedValue;
            } catch (Throwable t) {
                throw new TemplateModelException(((Localizer) ServiceLocator.getBean("localizer")).
                        localizedMsg("StacktraceDirectiveModel.The_{0}_parameter must be a Throwable", name));
            }
        } else {
            throw new TemplateModelException(((Localizer) ServiceLocator.getBean("localizer")).
                    localizedMsg("StacktraceDirectiveModel.The_{0}_parameter missed", name));
        }
    }
}
