/*
 * For a release notes request, initTemplateParameters turns the action's text parameters into the
 * parameter map and resolves the project, and every other method reads that map. doHasAccess lets
 * only a found, readable project through, and fillLayoutParameters hands the title to the layout.
 * renderTemplate writes a wrapper div and heading before building the content child.
 * doBuildComponentTree and renderTemplate both go through createContent, so the tree and the
 * rendered page use the same child with the same parameters.
 */
package jetbrains.youtrack.notifications.releaseNotes;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The release notes page: a heading and the ReleaseNotesContent of the project whose short name is "folderId", for
 * the query "q". The action's parameters are its template parameters; the content reads them as "folder" (the
 * project entity) and "query".
 */
public class ReleaseNotes_RootHtmlTemplateComponent extends TemplateComponent {
  public ReleaseNotes_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // Used when a request's action controller drives the page, so initTemplateParameters reads the
    // action parameters.
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ReleaseNotes_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // Without an action controller, initTemplateParameters falls back to the base class's
    // parameters.
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ReleaseNotes_RootHtmlTemplateComponent() {
    super(null, null, "ReleaseNotes");
  }

  /**
   * The title is the "title" parameter, else the project's name.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", getTitle());
  }

  /**
   * Only an existing project whose issues the user may read.
   */
  public boolean doHasAccess(final TBuilderContext builderContext) {
    Entity folder = getFolder();
    // A null folder returns false before the current user is looked up; otherwise the project's
    // persistent class checks READ for the current user on that project.
    return folder != null && ((ProjectImpl) DnqUtils.getPersistentClassInstance(folder, "Project")).isAccessible(Operation.READ, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), folder);
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"release-notes\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<h1>");
    // This is the same title as the layout's page title, escaped again for the heading.
    builderContext.append(HtmlStringUtil.html(getTitle()));
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    // createContent registers the child and returns it, and the child is rendered inside the div.
    TemplateComponent.buildTemplateComponent(createContent(builderContext), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // This also goes through createContent, so building the tree and rendering share one child.
    TemplateComponent.buildComponentTree(createContent(builderContext), builderContext);
  }

  /**
   * A content child built before is taken up again with the new parameters.
   */
  private TemplateComponent createContent(TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    // The action's q parameter reaches the content as query; the two show flags pass through
    // unchanged, null included.
    childTemplateParameters.put("query", getTemplateParameters().get("q"));
    childTemplateParameters.put("folder", getFolder());
    childTemplateParameters.put("showDescription", getTemplateParameters().get("showDescription"));
    childTemplateParameters.put("showComments", getTemplateParameters().get("showComments"));
    // The old child is looked up by the name ReleaseNotesContent, the same name a new child is
    // created with.
    TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent("ReleaseNotesContent");
    if (childTemplateComponent == null) {
      childTemplateComponent = new ReleaseNotesContent_HtmlTemplateComponent(this, "ReleaseNotesContent", childTemplateParameters);
    } else {
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    return childTemplateComponent;
  }

  private Entity getFolder() {
    return (Entity) getTemplateParameters().get("folder");
  }

  private String getTitle() {
    Entity folder = getFolder();
    String title = (String) getTemplateParameters().get("title");
    // Example: a title of Q3 gives Q3 whatever the folder; no title and a project named Printers
    // gives Printers; no title and no project gives null.
    return title != null || folder == null ? title : PrimitiveAssociationSemantics.get(folder, "name", String.class, null);
  }

  /**
   * With an action controller the parameters are the action's, converted from their text: folderId, q and title as
   * strings, showDescription and showComments as booleans (null when not given); "folder" is the project whose short
   * name is folderId, or null.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      TypeConvertManager converter = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
      for (String name : new String[]{"folderId", "q", "title"}) {
        rootMap.put(name, converter.fromString((String) action.getActionParameters().get(name), String.class.getName()));
      }
      for (String name : new String[]{"showDescription", "showComments"}) {
        rootMap.put(name, converter.fromString((String) action.getActionParameters().get(name), Boolean.class.getName()));
      }
      // getFirst yields the first project whose shortName equals folderId, for example the project
      // PRN for a folderId of PRN. It yields null when none matches, and doHasAccess then refuses.
      rootMap.put("folder", QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("shortName", rootMap.get("folderId")))));
      return rootMap;
    } else {
      // Without a controller, the base class decides the parameter map.
      return super.initTemplateParameters();
    }
  }
}
