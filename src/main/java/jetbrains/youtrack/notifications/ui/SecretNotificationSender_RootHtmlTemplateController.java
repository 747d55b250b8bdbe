/*
 * Serves the SecretNotificationSender page inside the SmartAdmin layout. createAction returns a
 * transactional action with no id parameter. Its createTemplateComponent builds the layout, nests
 * the root component in it, fills parameters and checks access on the shared TBuilderContext. The
 * caller gets the layout, or null once the requested URL has been saved for a user without access.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartadmin.common.SmartAdmin_LayoutComponent;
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

public class SecretNotificationSender_RootHtmlTemplateController extends RootTemplateController
{
    public SecretNotificationSender_RootHtmlTemplateController()
    {
        super("SecretNotificationSender");
    }

    @Override
    public ActionController createAction(String idParameterValue, String windowId)
    {
        // The passed id value is ignored, so the action always receives a null id parameter.
        IdParameter idParameter = null;
        return new Action(windowId, this, idParameter, true);
    }


    private static class Action extends TemplateActionController
    {
        public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional)
        {
            super("SecretNotificationSender", windowId, actionFactory, transactional);
            this.setIdParameter(idParameter);
        }

        public TemplateComponent createTemplateComponent(TBuilderContext builderContext)
        {
            String rootTemplateName = "SecretNotificationSender";
            builderContext.setCurrentTemplateName(rootTemplateName);
            // This map is shared with the layout, which therefore sees what fillTemplateParameters
            // puts in later.
            Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

            LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
            layoutComponent.setRefName(layoutComponent.getTemplateName());
            // The layout name recorded in the context is SmartAdmin, matching the layout class
            // rather than the template name.
            builderContext.setCurrentLayoutName("SmartAdmin");

            // The root takes the layout as its parent and is then set as its nested component, so
            // the two point at each other.
            TemplateComponent templateComponent = new SecretNotificationSender_RootHtmlTemplateComponent(this,  layoutComponent, rootTemplateName, null);
            layoutComponent.setNestedTemplateComponent(templateComponent);
            templateComponent.setRefName(rootTemplateName);

            // The root stays current on the context through the parameter fill and the access
            // check, and it is popped only when access is granted.
            builderContext.pushCurrentTemplateComponent(templateComponent);

            templateComponent.fillTemplateParameters(templateParameters, builderContext);
            // The full URL is saved with ?query added only when a query string exists, so a query
            // of q=1 gives the URL followed by ?q=1.
            if (!templateComponent.hasAccess(builderContext))
            {
                ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append(BaseApplication.getRequest().getQueryString() == null ? "" : "?" + BaseApplication.getRequest().getQueryString()).toString());
                return null;
            }

            builderContext.popCurrentTemplateComponent();
            return layoutComponent;
        }

    }
}
