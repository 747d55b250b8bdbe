// Stand-in for the host web layer's components: a part of a page with its parameters, child components, event
// handlers and the responses its events give. A component's path is its parent's path and its ref name joined by
// "." (a layout adds nothing); element ids, input names and event names start with it.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.TBuilderContext;

public abstract class TemplateComponent {
  protected TemplateActionController templateActionController;
  private final TemplateComponent parent;
  private final String templateName;
  private String refName;
  private Map<String, Object> templateParameters;
  private Map<String, TemplateComponent> children = new LinkedHashMap<>();
  private Map<String, TemplateComponent> oldChildren = new HashMap<>();
  private Map<String, TemplateEventHandler> eventHandlers;
  private final List<ResponseAction> commandResponses = new ArrayList<>();
  private String refreshElementId;

  /** Without parameters the component makes its own (initTemplateParameters). */
  public TemplateComponent(TemplateActionController templateActionController, TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    this.templateActionController = templateActionController;
    this.parent = parent;
    this.templateName = templateName;
    this.refName = templateName;
    this.templateParameters = templateParameters != null ? templateParameters : initTemplateParameters();
    initTemplateProperties();
  }

  public TemplateComponent(TemplateActionController templateActionController, TemplateComponent parent, String templateName) {
    this(templateActionController, parent, templateName, null);
  }

  protected Map<String, Object> initTemplateParameters() {
    return newParamsMap();
  }

  protected void initTemplateProperties() {
  }

  protected void initEventHandlers() {
  }

  protected void onEnter() {
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
  }

  public void fillLayoutParameters(Map<String, Object> layoutParameters, TBuilderContext builderContext) {
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    return true;
  }

  public void fillTemplateParameters(Map<String, Object> layoutParameters, TBuilderContext builderContext) {
    fillLayoutParameters(layoutParameters, builderContext);
  }

  public boolean hasAccess(TBuilderContext builderContext) {
    return doHasAccess(builderContext);
  }

  public Map<String, Object> getTemplateParameters() {
    return templateParameters;
  }

  public void setTemplateParameters(Map<String, Object> templateParameters) {
    this.templateParameters = templateParameters;
  }

  public String getTemplateName() {
    return templateName;
  }

  public void setRefName(String refName) {
    this.refName = refName;
  }

  public String getPath() {
    return parent == null || parent instanceof LayoutComponent ? refName : parent.getPath() + "." + refName;
  }

  public String getRefPath(String name) {
    return getPath() + "." + name;
  }

  public String getFullLabeledInputName(String name) {
    return getRefPath(name);
  }

  public String getEventPath(String event) {
    return getPath() + ":" + event;
  }

  public Widget getWidget(String name) {
    return new Widget(getRefPath(name));
  }

  public static Widget getWidget(TemplateComponent component, String name) {
    return component.getWidget(name);
  }

  /** The value the request posts under the input's name, else the value given. */
  public String registerInputValue(InputValue value, String inputName, boolean direct) {
    HttpServletRequest request = BaseApplication.getRequest();
    String posted = request == null ? null : request.getParameter(inputName);
    return posted != null ? posted : value.getValue() == null ? null : String.valueOf(value.getValue());
  }

  public void setRefreshElementId(String refreshElementId) {
    this.refreshElementId = refreshElementId;
  }

  public String getRefreshElementId() {
    return refreshElementId;
  }

  /** The stand-in renders every component in full. */
  public boolean tryRenderHidden(Map<String, Object> rootMap, TBuilderContext builderContext, String id) {
    return false;
  }

  public void addEventHandler(TemplateEventHandler handler) {
    eventHandlers.put(handler.getEventName(), handler);
  }

  /** The handler of the event, or null; the handlers are set up on the first call, when the ref name is final. */
  public TemplateEventHandler getEventHandler(String eventName) {
    if (eventHandlers == null) {
      eventHandlers = new HashMap<>();
      initEventHandlers();
    }
    return eventHandlers.get(eventName);
  }

  public void addCommandResponse(ResponseAction response) {
    commandResponses.add(response);
  }

  /** The responses added since the last call. */
  public List<ResponseAction> takeCommandResponses() {
    List<ResponseAction> taken = new ArrayList<>(commandResponses);
    commandResponses.clear();
    return taken;
  }

  public void addChildTemplateComponent(String name, TemplateComponent child) {
    children.put(name, child);
  }

  public TemplateComponent getOldChildTemplateComponent(String name) {
    return oldChildren.get(name);
  }

  public static Map<String, Object> newParamsMap() {
    return new HashMap<>();
  }

  public static Map<String, TemplateComponent> getChildrenTemplateComponents(TemplateComponent component) {
    return component.children;
  }

  /** Renders the component as the current one; the children it had before can be taken up again. */
  public static void buildTemplateComponent(TemplateComponent component, TBuilderContext builderContext) {
    component.enter(builderContext);
    component.renderTemplate(component.templateParameters, builderContext);
    builderContext.popCurrentTemplateComponent();
  }

  /** Makes the component's children without rendering. */
  public static void buildComponentTree(TemplateComponent component, TBuilderContext builderContext) {
    component.enter(builderContext);
    component.doBuildComponentTree(component.templateParameters, builderContext);
    builderContext.popCurrentTemplateComponent();
  }

  private void enter(TBuilderContext builderContext) {
    builderContext.pushCurrentTemplateComponent(this);
    oldChildren = children;
    children = new LinkedHashMap<>();
    onEnter();
  }
}
