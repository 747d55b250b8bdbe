// Stand-in for the host web layer's controller helpers: the value the request posts for an input, converted.
package webr.framework.controller;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class ControllerOperations {
  /** Null when the request does not post the input. */
  public static Object getLabeledInputValue(String inputName, Class<?> type) {
    String posted = BaseApplication.getRequest().getParameter(inputName);
    return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(posted, type.getName());
  }
}
