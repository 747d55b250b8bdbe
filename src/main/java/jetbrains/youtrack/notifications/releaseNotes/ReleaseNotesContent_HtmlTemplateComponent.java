/*
 * Renders release notes as HTML for the issues matched by the "query" and "folder" template
 * parameters. onEnter must run first: it builds a secured request builder for the current user,
 * decides whether issues can be grouped by the issue-type field, reads the export limit and resets
 * the counters. renderTemplate writes a definition list in which a child
 * CustomReleaseNotesIssueView renders each issue, adding a type header whenever the type
 * presentation changes and stopping once count passes limit. doBuildComponentTree walks the same
 * issue sequence to build the child components.
 */
package jetbrains.youtrack.notifications.releaseNotes;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.charisma.service.IssueService;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.parser.search.IParseResult;
import jetbrains.charisma.smartui.parser.search.ParseResultUtil;
import jetbrains.charisma.smartui.parser.search.RequestBuilderFactory;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByLinkProperty;
import jetbrains.exodus.query.metadata.ModelMetaData;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.customfields.FieldValueRenderer;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.RequestBuilder;

import org.apache.commons.lang3.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ReleaseNotesContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Number of issues taken from the sequence during rendering, including the one that trips the
   * limit, so after the loop a value above limit means more issues matched than were shown; for
   * example, with limit 500 and 600 matches the loop stops with count at 501.
   */
  private int count;
  private RequestBuilder requestBuilder;
  /**
   * Export cap read in onEnter from the application metadata "maxExportItems" property; compared
   * against count in renderTemplate and used as the take size in getSortedIssues.
   */
  private int limit;
  private Entity typePrototype;
  private IField typeField;
  private FieldValueRenderer typeRenderer;
  /**
   * Type value of the last issue whose value differed from its predecessor; starts as null for
   * each render, so a change is detected against the previous issue only.
   */
  private Object groupValue;
  /**
   * Lower-cased, trimmed presentation of the header last written; a header is written only when
   * this changes, so two type values shown as "Bug" and "bug " share one header.
   */
  private String groupId;
  private String groupPresentation;
  /**
   * Type value of the issue currently being rendered, compared against groupValue.
   */
  private Object currentValue;
  /**
   * True only when the type field is a bundle field and the query has no explicit sort; it chooses
   * between the grouped and the plain list.
   */
  private boolean canGroupByType;
  /**
   * Whether the current issue starts a new header, computed from groupId before it is updated.
   */
  private boolean newGroup;

  public ReleaseNotesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ReleaseNotesContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ReleaseNotesContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ReleaseNotesContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ReleaseNotesContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReleaseNotesContent", templateParameters);
  }

  public ReleaseNotesContent_HtmlTemplateComponent() {
    super(null, null, "ReleaseNotesContent");
  }

  /**
   * Prepares per-render state from the template parameters; renderTemplate and the issue getters
   * rely on requestBuilder, typePrototype, typeRenderer and limit set here.
   */
  protected void onEnter() {
    // setup export settings
    final String query = ((String)this.getTemplateParameters().get("query"));
    final Entity folder = ((Entity)this.getTemplateParameters().get("folder"));
    // Missing flags are stored as false so each child view receives an explicit value for both
    // showDescription and showComments.
    if (this.getTemplateParameters().get("showDescription") == null) {
      this.getTemplateParameters().put("showDescription", false);
    }
    if (this.getTemplateParameters().get("showComments") == null) {
      this.getTemplateParameters().put("showComments", false);
    }
    final Entity user = ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get();
    final FilterData filterData = FilterData.create(query, folder, user, Integer.MAX_VALUE);
    final IParseResult parseResult = filterData.getFilter();
    // The builder is restricted to the current user by me(user) and secure(); both
    // getGroupedIssues and getSortedIssues read issues through it.
    requestBuilder = ((RequestBuilderFactory)ServiceLocator.getBean("requestBuilderFactory")).newRequestBuilder(parseResult, filterData.getContext()).me(user).secure();

    // Setup grouping
    count = 0;
    // Resetting to null means the first issue starts a header if its type is non-null; if the
    // first issues have no type, notEqual(null, null) is false and they get no header.
    groupValue = null;
    groupId = null;
    SuppliedField type = (SuppliedField)ServiceLocator.getBean("issueType");
    typePrototype = type.getPrototype();
    typeField = type.getParserField();
    // Grouping orders issues by type name, so it is turned off when the query or folder sets its
    // own sort order, which would otherwise be overridden.
    canGroupByType = (((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(typePrototype, "AbstractCustomFieldPrototype")).getType(typePrototype) instanceof BundleCustomFieldType) && !((ParseResultUtil)ServiceLocator.getBean("parseResultUtil")).hasExplicitSort(parseResult, (Entity)this.getTemplateParameters().get("folder"), true);
    // The renderer is built with the field's empty-value text so issues without a type still get a
    // presentation; it stays null when grouping is off and is only used on the grouped path.
    typeRenderer = canGroupByType ? ((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(typePrototype, "AbstractCustomFieldPrototype")).getValueRenderer(ProjectCustomFieldImpl.generateEmptyFieldText(typePrototype), typePrototype) : null;

    // setup limit
    final Entity cfg = (Entity)ServiceLocator.getBean("applicationMetaData");
    // The value is unboxed from an Integer into the primitive field.
    limit = PrimitiveAssociationSemantics.get(cfg, "maxExportItems", Integer.class, null);

  }

  /**
   * Writes the outer div, a hidden limit note, the issue list, an empty-state message and, if the
   * limit was passed, a script that reveals the note plus a closing copy of the message.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    String parameterString_id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("releaseNotesContent"));
    setRefreshElementId(parameterString_id);


    // When tryRenderHidden returns true nothing else is written for this component.
    if (tryRenderHidden(rootMap, builderContext, parameterString_id)) {
      return;
    }
    {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("releaseNotesContent"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("releaseNotesContent"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // limit reached
      {
        builderContext.appendIndent();
        // This note is emitted hidden at the top; it only becomes visible through the script added
        // at the end when count exceeds limit.
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("limitExceedMsg"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("limitExceedMsg"))));
        builderContext.append("\"");
        builderContext.append(" class=\"infoNote\"");
        builderContext.append(" style=\"display: none\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        {
          // Writes the limit as a bold span; the same callback fills both placeholders of the
          // localized message.
          _FunctionTypes._void_P1_E0<TBuilderContext> limitText = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              builderContext.append(HtmlStringUtil.html(((ReleaseNotesContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).limit));
              builderContext.append("</span>");
            }
          };
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReleaseNotesContent.Only_the_first_{0}_issues_are_exported_because_of_the_Max_Issues_to_Export_setting_{1}", builderContext, limitText, limitText);
        }
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // content
      if (canGroupByType) {
        // Grouped path: issues come from getGroupedIssues, which is not capped, so the limit is
        // enforced only by the count check below.
        builderContext.appendIndent();
        builderContext.append("<dl>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        for (Entity issue : ((ReleaseNotesContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getGroupedIssues()) {
          count += 1;
          // Counting before the check leaves count at limit + 1 when more issues exist, which
          // later triggers the limit message; the extra issue is not rendered.
          if (count > limit) {
            break;
          }
          // group label
          currentValue = ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(((SuppliedField)ServiceLocator.getBean("issueType")).getPrototype(), "CustomFieldPrototype")).getValue(issue, ((SuppliedField)ServiceLocator.getBean("issueType")).getPrototype());
          // Headers are decided only when the raw type value changes; for types Bug, Bug, Feature
          // the first Bug writes "Bug", the second is skipped, and Feature writes "Feature".
          if (notEqual(currentValue, groupValue)) {
            ((ReleaseNotesContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).groupValue = currentValue;
            ((ReleaseNotesContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).groupPresentation = typeRenderer.getPresentation(((ReleaseNotesContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).currentValue);
            // Lower-casing and trimming make the comparison ignore case and surrounding spaces, so
            // differently stored values with the same visible name do not repeat a header.
            String lowerPresentation = StringUtils.lowerCase(trimNullable(groupPresentation));
            ((ReleaseNotesContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).newGroup = notEqualId(groupId, lowerPresentation);
            // groupId moves only when a header is written, keeping it equal to the last header
            // shown.
            if (newGroup) {
              ((ReleaseNotesContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).groupId = lowerPresentation;
            }
            if (newGroup) {
              builderContext.appendIndent();
              builderContext.append("<dt class=\"rn-type\">");
              builderContext.append(HtmlStringUtil.html(groupPresentation));
              builderContext.append("</dt>");
              builderContext.appendNewLine();
            }
          }
          // grouped issue
          builderContext.appendIndent();
          builderContext.append("<dd class=\"rn-list-item\">");

          {
            // Each issue gets its own parameter map holding the issue and the two display flags
            // copied from this component.
            Map<String, Object> _childTemplateParameters = TemplateComponent.newParamsMap();
            _childTemplateParameters.put("issue", issue);
            _childTemplateParameters.put("showDescription", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showDescription")));
            _childTemplateParameters.put("showComments", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showComments")));
            TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();

            TemplateComponent _childTemplateComponent;
            if (_parentTemplateComponent != null) {
              String templateName = "CustomReleaseNotesIssueView";
              // A child of the same template name left over from an earlier build is reused with
              // the new parameters; otherwise a new child is created.
              _childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);

              if (_childTemplateComponent == null) {
                _childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(_parentTemplateComponent, templateName, _childTemplateParameters);
              } else {
                _childTemplateComponent.setTemplateParameters(_childTemplateParameters);
              }
            } else {
              _childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(null, null, null, _childTemplateParameters);
            }
            _childTemplateComponent.setRefName("CustomReleaseNotesIssueView");

            TemplateComponent _parentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
            if (_parentTemplateComponent_1 != null) {
              _parentTemplateComponent_1.addChildTemplateComponent(_childTemplateComponent.getTemplateName(), _childTemplateComponent);
            }
            // The child writes its markup straight into the open dd element.
            TemplateComponent.buildTemplateComponent(_childTemplateComponent, builderContext);
          }


          builderContext.append("</dd>");
          builderContext.appendNewLine();
          // Output is flushed after every issue, so a long list is written out progressively.
          builderContext.flush();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</dl>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<dl>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Plain path: getSortedIssues takes at most limit + 1 issues, enough for the count check
        // to detect that the limit was passed.
        for (Entity issue : ((ReleaseNotesContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getSortedIssues()) {
          count += 1;
          if (count > limit) {
            break;
          }
          builderContext.appendIndent();
          builderContext.append("<dd class=\"rn-list-item\">");

          {
            Map<String, Object> _childTemplateParameters = TemplateComponent.newParamsMap();
            _childTemplateParameters.put("issue", issue);
            _childTemplateParameters.put("showDescription", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showDescription")));
            _childTemplateParameters.put("showComments", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showComments")));
            TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();

            TemplateComponent _childTemplateComponent;
            if (_parentTemplateComponent != null) {
              String templateName = "CustomReleaseNotesIssueView";
              _childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);

              if (_childTemplateComponent == null) {
                _childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(_parentTemplateComponent, templateName, _childTemplateParameters);
              } else {
                _childTemplateComponent.setTemplateParameters(_childTemplateParameters);
              }
            } else {
              _childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(null, null, null, _childTemplateParameters);
            }
            _childTemplateComponent.setRefName("CustomReleaseNotesIssueView");

            TemplateComponent _parentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
            if (_parentTemplateComponent_1 != null) {
              _parentTemplateComponent_1.addChildTemplateComponent(_childTemplateComponent.getTemplateName(), _childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(_childTemplateComponent, builderContext);
          }


          builderContext.append("</dd>");
          builderContext.appendNewLine();
          builderContext.flush();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</dl>");
        builderContext.appendNewLine();
      }
      // no issues found
      if (((ReleaseNotesContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).count == 0) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"nothing\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<h1>");
        {
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReleaseNotesContent.No_issues_found", builderContext);
        }
        builderContext.append("</h1>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // limit exceeded: reveal the note via JS, then add a separator and the message
      if (((ReleaseNotesContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).count > ((ReleaseNotesContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).limit) {
        builderContext.appendIndent();
        builderContext.appendNewLine();
        // The script is placed in the JavaScript content block; it looks up the hidden
        // limitExceedMsg widget by id and shows it, so the note appears above the list as well as
        // after it.
        builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");

        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "limitExceedMsg"))));
        builderContext.append("\", [])).show();");
        builderContext.appendNewLine();

        builderContext.endContentBlock();

        builderContext.appendIndent();
        // A rule separates the list from the repeated limit message below.
        builderContext.append("<hr/>");
        builderContext.appendNewLine();
        {
          _FunctionTypes._void_P1_E0<TBuilderContext> limitText = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              builderContext.append(HtmlStringUtil.html(((ReleaseNotesContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).limit));
              builderContext.append("</span>");
            }
          };
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReleaseNotesContent.Only_the_first_{0}_issues_are_exported_due_to_the_Max_Issues_to_Export_setting_{1}", builderContext, limitText, limitText);
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds one child component per issue in the same order as renderTemplate, but with no limit
   * check, so in grouped mode every matching issue gets a child.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    if (canGroupByType) {
      for (Entity issue : ((ReleaseNotesContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getGroupedIssues()) {
        {
          Map<String, Object> _childTemplateParameters = TemplateComponent.newParamsMap();
          _childTemplateParameters.put("issue", issue);
          _childTemplateParameters.put("showDescription", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showDescription")));
          _childTemplateParameters.put("showComments", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showComments")));
          TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent _childTemplateComponent = null;

          if (_parentTemplateComponent != null) {
            String templateName = "CustomReleaseNotesIssueView";
            _childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);

            if (_childTemplateComponent != null) {
              _childTemplateComponent.setTemplateParameters(_childTemplateParameters);
            } else {
              _childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(_parentTemplateComponent, templateName, _childTemplateParameters);
            }
            // The child is registered under its template name so it can be found again as an old
            // child on later builds.
            _parentTemplateComponent.addChildTemplateComponent(_childTemplateComponent.getTemplateName(), _childTemplateComponent);
          } else {
            // Without a parent the child is created from the parameters alone, unlike the
            // four-argument form used while rendering.
            _childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(_childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(_childTemplateComponent, builderContext);
        }

      }
    } else {
      for (Entity issue : ((ReleaseNotesContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getSortedIssues()) {
        {
          Map<String, Object> _childTemplateParameters = TemplateComponent.newParamsMap();
          _childTemplateParameters.put("issue", issue);
          _childTemplateParameters.put("showDescription", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showDescription")));
          _childTemplateParameters.put("showComments", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showComments")));
          TemplateComponent _parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent _childTemplateComponent = null;

          if (_parentTemplateComponent != null) {
            String templateName = "CustomReleaseNotesIssueView";
            _childTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);

            if (_childTemplateComponent != null) {
              _childTemplateComponent.setTemplateParameters(_childTemplateParameters);
            } else {
              _childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(_parentTemplateComponent, templateName, _childTemplateParameters);
            }
            _parentTemplateComponent.addChildTemplateComponent(_childTemplateComponent.getTemplateName(), _childTemplateComponent);
          } else {
            _childTemplateComponent = new CustomReleaseNotesIssueView_HtmlTemplateComponent(_childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(_childTemplateComponent, builderContext);
        }

      }
    }

  }

  /**
   * Resolves the entity type linked by the issue-type field from the model metadata, then orders
   * issues already sorted by key by the "name" property of that linked entity, keeping issues of
   * the same type next to each other, which the header logic needs.
   */
  private Iterable<Entity> getGroupedIssues() {
    final String propertyName = ((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(typePrototype, "AbstractCustomFieldPrototype")).getId(typePrototype);
    final String enumClass = ((ModelMetaData)ServiceLocator.getBean("modelMetaData")).getEntityMetaData("Issue").getAssociationEndMetaData(propertyName).getOppositeEntityMetaData().getType();
    final SortByLinkProperty sortByLink = new SortByLinkProperty(null, enumClass, "name", propertyName, true);
    return QueryOperations.query(IssueService.getIssuesSortedByKey(requestBuilder.issues(), true), "Issue", sortByLink);
  }

  /**
   * Uses the query's own sort and stops after limit + 1 issues; for limit 500 at most 501 issues
   * are read.
   */
  private Iterable<Entity> getSortedIssues() {
    return QueryOperations.take(requestBuilder.sort().issues(), limit + 1);
  }

  /**
   * Null-safe inequality: two nulls count as equal, and a null against a non-null value counts as
   * different.
   */
  private boolean notEqual(Object o1, Object o2) {
    return o1 != null ? !(o1.equals(o2)) : o1 != o2;
  }

  /**
   * Trims the string, passing null through unchanged.
   */
  public static String trimNullable(String str) {
    return str == null ? null : str.trim();
  }

  /**
   * Same null-safe inequality as notEqual, applied to header ids.
   */
  private boolean notEqualId(Object o1, Object o2) {
    return o1 != null ? !(o1.equals(o2)) : o1 != o2;
  }
}
