/*
 * Serves the ReleaseNotes page. createAction turns the id value into a folderId parameter and
 * returns a transactional action. That action's createTemplateComponent builds a ReleaseNotes
 * layout that wraps the root template component. The shared TBuilderContext holds the current
 * template and layout names, and it keeps the root component pushed while parameters are filled
 * and access is checked. The caller gets the layout to render, or null when access is refused.
 */
package jetbrains.youtrack.notifications.releaseNotes;

import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class ReleaseNotes_RootHtmlTemplateController extends RootTemplateController
{
    public ReleaseNotes_RootHtmlTemplateController()
    {
        super("ReleaseNotes");
    }

    /**
     * Each call makes a fresh action for the given window, so an id value of 12 reaches the action
     * as folderId=12.
     */
    @Override
    public ActionController createAction(String idParameterValue, String windowId)
    {
        IdParameter idParameter = new IdParameter("folderId", idParameterValue);
        return new Action(windowId, this, idParameter, true);
    }


    private static class Action extends TemplateActionController
    {
        public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional)
        {
            super("ReleaseNotes", windowId, actionFactory, transactional);
            this.setIdParameter(idParameter);
        }

        /**
         * These are the accepted request parameter names, and folderId matches the id parameter
         * set in createAction.
         */
        protected String[] getActionParameterNames()
        {
            return new String[]{"folderId", "q", "title", "token", "showDescription", "showComments"};
        }

        public TemplateComponent createTemplateComponent(TBuilderContext builderContext)
        {
            String rootTemplateName = "ReleaseNotes";
            builderContext.setCurrentTemplateName(rootTemplateName);
            // The layout is given this same map, so it sees the values that fillTemplateParameters
            // puts in later.
            Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

            LayoutComponent layoutComponent = new ReleaseNotes_LayoutComponent(this, templateParameters);
            layoutComponent.setRefName(layoutComponent.getTemplateName());
            builderContext.setCurrentLayoutName("ReleaseNotes");

            // The layout and the root point at each other: the root takes the layout as its parent
            // and then becomes its nested component.
            TemplateComponent templateComponent = new ReleaseNotes_RootHtmlTemplateComponent(this,  layoutComponent, rootTemplateName, null);
            layoutComponent.setNestedTemplateComponent(templateComponent);
            templateComponent.setRefName(rootTemplateName);

            builderContext.pushCurrentTemplateComponent(templateComponent);

            templateComponent.fillTemplateParameters(templateParameters, builderContext);
            // On refusal the request URL is saved, with ?query added only when a query string
            // exists, and null is returned in place of the layout.
            if (!templateComponent.hasAccess(builderContext))
            {
                ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append(BaseApplication.getRequest().getQueryString() == null ? "" : "?" + BaseApplication.getRequest().getQueryString()).toString());
                return null;
            }

            // The root is popped only after the fill and the access check, so it stays current
            // through both.
            builderContext.popCurrentTemplateComponent();
            return layoutComponent;
        }

        @Override
        public boolean isStreamedOutput()
        {
            return true;
        }

    }
}
