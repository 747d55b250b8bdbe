/*
 * Renders an admin page with two tabs: an Interval tab that gathers event merges between two times
 * chosen in a child interval picker, lists them with their proxy events, and queues them for the
 * analyzer, and an Analysis tab that edits a prefix on the reasonStatistics bean and runs
 * staticAnalyseWatchRules. The merges list is the state the whole class shares: find() rebuilds
 * it, the sort handler replaces it, renderTemplate reads it to draw rows and decide whether Send
 * appears, and send() walks it. The find and send click handlers may first send a confirm() script
 * to the browser, which calls back through the methodCall_find or methodCall_send event paths. The
 * picker child registered as "ip" must exist before find reads its bounds, so rendering or
 * doBuildComponentTree has to run before any find.
 */
package jetbrains.youtrack.notifications.ui;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventMerge;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.event.audit.TimeIntervalPicker_HtmlTemplateComponent;
import jetbrains.youtrack.event.audit.Utils;
import jetbrains.youtrack.event.merge.MergeMethods;
import jetbrains.youtrack.event.rollback.ConvertionUtils;
import jetbrains.youtrack.event.rollback.DebugInfoMethods;
import jetbrains.youtrack.notifications.analyzer.MergedEventAnalyzer;
import jetbrains.youtrack.notifications.analyzer.ReasonStatistics;

import org.joda.time.DateTimeFieldType;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * A root template component whose click and method-call handlers act on the merges list it
 * renders, so each response either shows a message or refreshes the whole element.
 */
public class SecretNotificationSender_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Starts as an empty list in initTemplateProperties. find() clears and refills it in place,
   * while the sort handler assigns a new sorted list, so outside code should not keep a reference
   * to it.
   */
  private List<EventMerge> merges;
  /**
   * Set to the pattern yyyy-MM-dd HH:mm, so a time renders as four-digit year, month, day, then
   * 24-hour hours and minutes. It is passed to the interval picker as its "formatter" parameter
   * and also formats the times in error messages and in each merge row.
   */
  private DateTimeFormatter formatter;
  /**
   * Child form: no action controller, attached to a parent under the given template name and
   * parameters.
   */
  public SecretNotificationSender_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Same as the child form above, but with no parameter map.
   */
  public SecretNotificationSender_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  /**
   * Used when an action controller drives the page directly and there is no parent component.
   */
  public SecretNotificationSender_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  /**
   * The most general form, which every other constructor narrows by passing null for the parts it
   * lacks.
   */
  public SecretNotificationSender_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Standalone form with the fixed template name SecretNotificationSender and no controller or
   * parent.
   */
  public SecretNotificationSender_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SecretNotificationSender", templateParameters);
  }
  /**
   * Standalone form with the fixed template name and no parameters.
   */
  public SecretNotificationSender_RootHtmlTemplateComponent() {
    super(null, null, "SecretNotificationSender");
  }
  /**
   * Registers five widget handlers (find, send, sort, analyze, prefix) and three method-call
   * paths. The confirm scripts built by the find and send handlers fire the method-call paths only
   * after the user agrees.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("find").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Both bounds are read from the interval picker child registered under "ip" during
        // rendering, so the values the user last submitted in the picker are used.
        Long from = TimeIntervalPicker_HtmlTemplateComponent.get$From(((TimeIntervalPicker_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SecretNotificationSender_RootHtmlTemplateComponent.this).get("ip")));
        Long till = TimeIntervalPicker_HtmlTemplateComponent.get$Till(((TimeIntervalPicker_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SecretNotificationSender_RootHtmlTemplateComponent.this).get("ip")));
        // Rejects an empty or reversed interval. If from equals till, or from is later, an error
        // lists both formatted times and nothing is searched.
        if (DateTimeOperations.compare(from, CompareType.GE, till, DateTimeFieldType.millisOfSecond())) {
          Widget.addCommandResponseSafe(SecretNotificationSender_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(SecretNotificationSender_RootHtmlTemplateComponent.this, "FROM: " + (Utils.timeToString(from.longValue(), formatter)) + "  >= TILL: " + (Utils.timeToString(till.longValue(), formatter))));
          return;
        }
        // Detects an interval longer than one week. For an 8-day span, till minus 7 days is still
        // one day after from, so the user is asked first. For exactly 7 days the shifted till
        // equals from, GT fails, and the search runs at once.
        if (DateTimeOperations.compare(DateTimeArithmetics.minus(till, Period.weeks(1)), CompareType.GT, from, DateTimeFieldType.millisOfSecond())) {
          // Instead of searching now, the response is a script evaluated in the browser. find()
          // runs later only if the user accepts the confirm dialog, through the methodCall_find
          // handler registered below.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(final TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("if (window.confirm(\"You want to merge events for more than 1 week. Continue?\")) {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.Event.callMethod(\"");
              // The event path is escaped as a JavaScript string literal, so the name built from
              // this component's path cannot break out of the quoted argument.
              builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_find")));
              builderContext.append("\", {});");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("}");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, SecretNotificationSender_RootHtmlTemplateComponent.this)));
        } else {
          // Intervals of one week or less are searched right away, without a round trip to the
          // browser.
          find();
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("send").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // With nothing found there is nothing to queue, so an info message replaces the
        // confirmation and send() is not reached.
        if (ListSequence.fromList(merges).isEmpty()) {
          Widget.addCommandResponseSafe(SecretNotificationSender_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(SecretNotificationSender_RootHtmlTemplateComponent.this, "No changes found"));
        } else {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(final TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("if (window.confirm(\"");
              // The confirm text comes from createBeforeSendMessage, so the pending job count it
              // shows is read when the button is clicked, not when the page was rendered. It is
              // escaped so quotes in the text cannot end the script string.
              builderContext.append(JsStringUtil.stringLiteral(createBeforeSendMessage()));
              builderContext.append("\")) {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.Event.callMethod(\"");
              // A confirmed dialog calls methodCall_send, whose handler runs send() on the server.
              builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_send")));
              builderContext.append("\", {});");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("}");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, SecretNotificationSender_RootHtmlTemplateComponent.this)));
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("sort").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Orders the merges by each merge's last timestamp. The result is a new list assigned back
        // to the field, not an in-place sort.
        merges = ListSequence.fromList(merges).sort(new ISelector<EventMerge, Comparable<?>>() {
          public Comparable<?> select(EventMerge it) {
            return it.getLastTimestamp();
          }
        }, true).toListSequence();
        // The component refresh re-renders the element, so the rows appear in their new order.
        Widget.addCommandResponseSafe(SecretNotificationSender_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(SecretNotificationSender_RootHtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("analyze").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // When staticAnalyseWatchRules returns false an error says statistics gathering is
        // disabled. On true, no response is added, so the page gives no visible feedback.
        if (!(((ReasonStatistics) ServiceLocator.getBean("reasonStatistics")).staticAnalyseWatchRules())) {
          Widget.addCommandResponseSafe(SecretNotificationSender_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(SecretNotificationSender_RootHtmlTemplateComponent.this, "Statistics gathering is disabled"));
        }
      }
    }));
    // Pressing Enter in the prefix input stores the typed text on the shared reasonStatistics
    // bean. The Analysis tab reads its input value back from that same bean, so the change holds
    // across renders.
    addEventHandler(new TemplateEventHandler(getWidget("prefix").getEventName("enter"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ReasonStatistics) ServiceLocator.getBean("reasonStatistics")).setPrefix((String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("prefix")).getWidgetId(), String.class));
      }
    }));
    // Calls the message builder and discards the string, so calling this path only computes the
    // message without returning it to the browser.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_createBeforeSendMessage")) {
      public void handle() {
        createBeforeSendMessage();
      }
    });
    // The target of the send confirmation script. It runs only after the user accepted the dialog.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_send")) {
      public void handle() {
        send();
      }
    });
    // The target of the over-a-week confirmation script. It runs the same search as a short
    // interval.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_find")) {
      public void handle() {
        find();
      }
    });
  }
  /**
   * Called to set defaults: an empty merges list, so the first render shows "No changes found",
   * and the date pattern used throughout.
   */
  protected void initTemplateProperties() {
    merges = ListSequence.fromList(new ArrayList<EventMerge>());
    formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
  }
  public void fillLayoutParameters(Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    // The page title is "Sender | " followed by the application name from the centralManager bean.
    MapSequence.fromMap(templateParameters).put("title", "Sender | " + (((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
  }
  /**
   * Grants access only to a current user holding ADMIN_UPDATE_APP. The current user is fetched
   * twice: once to get its persistent class and once as the argument to the permission check.
   */
  public boolean doHasAccess(final TBuilderContext builderContext) {
    UserImpl user = (UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User");
    return user.hasPermission(Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }
  /**
   * Writes the whole page. A two-tab navigation table holds the headers, and the tab bodies are
   * captured in a named content block and emitted inside the jt-tabpanel-content div near the end.
   * The Interval body holds the picker, the buttons and one row per merge. The Analysis body holds
   * the prefix input and the Analyze button.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from the "id" parameter for this component's "secret" input name. It is
    // also set as the refresh target, so HtmlTemplate.refresh replaces this outer div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("secret")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true it has already produced the output for this request, and
    // no markup is written here.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("secret"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("secret")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-body\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-navigation\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td align=\"left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(HtmlStringUtil.html("Interval"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.append(HtmlStringUtil.html("Interval"));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // The Interval body is not written in place. It is captured under the
    // __TAB_PANEL_ITEM_BODY_secret block, so the navigation table holds only the tab headers and
    // the bodies appear where that placeholder is added.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_" + "secret");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sender"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sender")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The picker receives this page's formatter, so it shows times in the same pattern as the rows
    // and messages.
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("formatter", formatter);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent = null;
    if (currentTemplateComponent != null) {
      // Reuses the picker built in the previous render when one exists, only swapping in the new
      // parameters, so the child keeps its state across a refresh. Otherwise a fresh child named
      // "ip" is created.
      childTemplateComponent = builderContext.getOldChildTemplateComponent("ip");
      if (childTemplateComponent == null) {
        childTemplateComponent = new TimeIntervalPicker_HtmlTemplateComponent(currentTemplateComponent, "ip", childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component the picker is built detached, with no controller, parent or
      // template name.
      childTemplateComponent = new TimeIntervalPicker_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("ip");
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      // Registers the child under its template name, which is "ip" for a picker made with this
      // component as parent. The find paths look up exactly that key.
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Renders the picker's own markup inline before the Find and Sort buttons.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("find"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("find")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Find</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sort"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sort")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Sort</button>");
    builderContext.appendNewLine();
    // An empty list renders only "No changes found" and omits the Send button. Otherwise each
    // merge gets a header line and a block of its events, followed by Send.
    if (ListSequence.fromList(merges).isEmpty()) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("No changes found");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      for (final EventMerge change : merges) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The issue id links to the HistoryBrowser template with issueId set to this issue's id
        // and verbose set to true, both converted through the typeConvertManager bean.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("HistoryBrowser", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(change.getIssue(), "Issue")).getId(change.getIssue()), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("verbose", true, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
        builderContext.append("\">");
        // The link text is the same issue id used in the URL, HTML-escaped.
        builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(change.getIssue(), "Issue")).getId(change.getIssue())));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(":");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // After a colon, the merge author's visible name, escaped like every other value from the
        // data.
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(change.getAuthor(), "User")).getVisibleName(change.getAuthor())));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(":");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<b>");
        // The merge's last timestamp in bold, formatted with the page's yyyy-MM-dd HH:mm pattern.
        builderContext.append(HtmlStringUtil.html(Utils.timeToString(change.getLastTimestamp(), formatter)));
        builderContext.append("</b>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The number of proxy events in the merge, in parentheses. A merge of three events shows
        // "(3)".
        builderContext.append(HtmlStringUtil.html("(" + ListSequence.fromList(change.getProxyEvents()).count() + ")"));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" style=\"margin-bottom: 10px\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Each proxy event gets its own indented div with its debug string. The outer div's bottom
        // margin separates one merge's events from the next header.
        for (final Event ce : change.getProxyEvents()) {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" style=\"margin-left: 20px\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(DebugInfoMethods.toDebugString(ce)));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // Send is rendered only when there are merges. The send handler still checks for an empty
      // list, since the list may have been changed after this render.
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("send"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("send")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(">Send</button>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Closes the Interval body block. The separator and the next tab header go back into the
    // navigation row.
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(HtmlStringUtil.html("Analysis"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.append(HtmlStringUtil.html("Analysis"));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // The Analysis body uses the same block name as the Interval body. The single placeholder
    // later in this method emits what was collected under that name.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_" + "secret");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("analyzer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("analyzer")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("prefixLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prefixLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute uses the same id derivation as the prefix input below, so clicking
    // the label focuses that input.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prefix")}));
    builderContext.append("\">Subcategory description prefix</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prefix"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("prefix"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prefix")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The field is initialised from the prefix on the reasonStatistics bean and registered as an
    // input value of this component under the prefix input name, so the Enter handler can read it
    // back as a labeled input.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((ReasonStatistics) ServiceLocator.getBean("reasonStatistics")).getPrefix()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prefix"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("analyze"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("analyze")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    // Analyze has no confirmation. Its handler calls the bean directly and reports an error only
    // when statistics gathering is off.
    builderContext.append(">Analyze</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Closes the Analysis body block, leaving only the trailing separator cell for the navigation
    // row.
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The tab bodies captured in the named content blocks are written here, inside the content
    // area below the navigation table.
    builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_" + "secret");
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the component tree without writing markup, so the "ip" picker exists and is registered
   * even on requests that do not render the page. It mirrors the picker setup in renderTemplate,
   * reusing an old child or making a new one.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("formatter", formatter);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent = null;
    if (currentTemplateComponent != null) {
      childTemplateComponent = builderContext.getOldChildTemplateComponent("ip");
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new TimeIntervalPicker_HtmlTemplateComponent(currentTemplateComponent, "ip", childTemplateParameters);
      }
      // The child is registered only when there is a current component to own it. A detached
      // picker built below is never added to a parent.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // The map-only constructor gives the detached picker the default template name of its own
      // class rather than "ip".
      childTemplateComponent = new TimeIntervalPicker_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses so the picker can build any children of its own.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
  /**
   * Builds the confirmation text from the number of pending jobs in the
   * notifyingAnalyzerJobProcessor bean and the number of merges. With 5 pending jobs and 12 merges
   * it reads "Analyzer job processor now has 5. This action will add more than 12  new analyzer
   * jobs. Are you sure?".
   */
  private String createBeforeSendMessage() {
    final int oldJobSize = ((JobProcessor) ServiceLocator.getBean("notifyingAnalyzerJobProcessor")).pendingJobs();
    final int newJobSize = ListSequence.fromList(merges).count();
    return "Analyzer job processor now has " + oldJobSize + ". This action will add more than " + newJobSize + "  new analyzer jobs. Are you sure?";
  }
  /**
   * Hands each merge to MergedEventAnalyzer, except those whose last event carries the
   * silent-apply or system-apply marker when the first and last events share a primary entity. It
   * reports how many were queued.
   */
  private void send() {
    // Both marker ids are read from their beans once, before the loop, and are compared against
    // every merge.
    final byte silentApplyMarkerId = ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker")).getId();
    final byte adminActionMarkerId = ((EventMarker) ServiceLocator.getBean("systemApplyEventMarker")).getId();
    int added = 0;
    for (EventMerge merge : ListSequence.fromList(merges)) {
      final Event firstEvent = merge.getFirstEvent();
      final Event lastEvent = merge.getLastEvent();
      // The marker is checked only when the first and last events have the same primary entity. A
      // merge whose events differ in primary entity is always analysed, whatever its marker.
      if (EntityOperations.equals(firstEvent.getPrimaryEntity(), lastEvent.getPrimaryEntity())) {
        final Byte marker = lastEvent.getMarker();
        // The marker is a boxed Byte compared with primitive bytes, so this unboxes it and
        // compares numeric values rather than references. An event without a marker is analysed.
        if (marker != null && (marker == silentApplyMarkerId || marker == adminActionMarkerId)) {
          // Skipped merges are not counted in the total reported below.
          continue;
        }
      }
      // The false argument is passed unchanged for every merge, and only a true result adds to the
      // count.
      if (MergedEventAnalyzer.analyze(merge, false)) {
        added++;
      }
    }
    // The reported number counts the merges the analyzer queued jobs for.
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, added + " merges added to analyze"));
  }
  /**
   * Rebuilds the merges for the picker's interval and then refreshes the page. It is reached
   * directly for short intervals, or through methodCall_find after the user confirms a longer one.
   */
  private void find() {
    Long from = TimeIntervalPicker_HtmlTemplateComponent.get$From(((TimeIntervalPicker_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ip")));
    Long till = TimeIntervalPicker_HtmlTemplateComponent.get$Till(((TimeIntervalPicker_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ip")));
    // Clears the existing list in place, so a repeated search replaces the results rather than
    // adding to them.
    merges.clear();
    // Each value of the map from ConvertionUtils is a list of events, and MergeMethods.append adds
    // the merges built from that list to the shared list. The keys are not used.
    for (List<Event> events : Sequence.fromIterable(MapSequence.fromMap(ConvertionUtils.getIssueReversedRealEvents(from, till)).values())) {
      MergeMethods.append(merges, events);
    }
    // Reports the new size, for example "4 change(s) found", then refreshes so the rows and the
    // Send button match the new list.
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, ListSequence.fromList(merges).count() + " change(s) found"));
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }
  /**
   * A page driven by an action controller starts from a fresh, empty parameter map. Otherwise the
   * parameters come from the superclass.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }
}
