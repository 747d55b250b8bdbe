/*
 * Creates ReleaseNotes root template components. The no-argument create returns a component with
 * no parent, while the other passes the parent, name and parameter map straight to the constructor
 * so the component can be used inside another template.
 */
package jetbrains.youtrack.notifications.releaseNotes;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ReleaseNotes_RootHtmlTemplateFactory implements ITemplateFactory
{
    @Override
    public TemplateComponent create()
    {
        return new ReleaseNotes_RootHtmlTemplateComponent();
    }

    @Override
    public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params)
    {
        return new ReleaseNotes_RootHtmlTemplateComponent(parent, name, params);
    }

}
