// Stand-in for the host web layer's actions: one request to a controller (for one browser window, which the
// dispatcher keeps), with the parameters it reads from the request (those it names, plus the id parameter from the path).
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.HashMap;
import java.util.Map;
import webr.framework.runtime.response.ResponseAction;

public abstract class ActionController {
  private final String name;
  private final ActionFactory actionFactory;
  private IdParameter idParameter;
  private final Map<String, Object> actionParameters = new HashMap<>();

  public ActionController(String name, String windowId, ActionFactory actionFactory) {
    this.name = name;
    this.actionFactory = actionFactory;
  }

  public void setIdParameter(IdParameter idParameter) {
    this.idParameter = idParameter;
  }

  /** The request parameters the action reads; none unless it names them. */
  protected String[] getActionParameterNames() {
    return new String[0];
  }

  /** Parameter name to its text as requested. */
  public Map<String, Object> getActionParameters() {
    return actionParameters;
  }

  /** Takes the named parameters from the request's, then the id parameter when the path gives it. */
  public void setRequestParameters(Map<String, String> requestParameters) {
    for (String name : getActionParameterNames()) {
      actionParameters.put(name, requestParameters.get(name));
    }
    if (idParameter != null && idParameter.getValue() != null) {
      actionParameters.put(idParameter.getName(), idParameter.getValue());
    }
  }

  /** What an action that is not a page answers. */
  protected ResponseAction doEnterAction() {
    throw new UnsupportedOperationException(name + " of " + actionFactory.getName() + " is a page");
  }

  public ResponseAction enter() {
    return doEnterAction();
  }
}
