/*
 * Creates SecretNotificationSender root template components. create() yields one with no parent,
 * while create(parent, name, params) passes those values straight to the constructor so the
 * component can be nested in another template.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SecretNotificationSender_RootHtmlTemplateFactory implements ITemplateFactory
{
    @Override
    public TemplateComponent create()
    {
        return new SecretNotificationSender_RootHtmlTemplateComponent();
    }

    @Override
    public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params)
    {
        return new SecretNotificationSender_RootHtmlTemplateComponent(parent, name, params);
    }

}
