/*
 * Forwards a _ReleaseNotes request to the ReleaseNotes page. The factory creates an action whose
 * id parameter is projectKey, and on entry that action answers with a resource response pointing
 * at the ReleaseNotes template URI. Along the way projectKey is renamed folderId, while q keeps
 * its name.
 */
package jetbrains.youtrack.notifications.releaseNotes;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class _ReleaseNotes_DispatchAction extends ActionFactory
{
    public _ReleaseNotes_DispatchAction()
    {
        super("_ReleaseNotes");
    }

    public ActionController createAction(String idParameter, String windowId)
    {
        return new Action(windowId, this, idParameter);
    }

    private static class Action extends ActionController {

        public Action(String windowId, ActionFactory actionFactory, String idParameter) {
            super("dispatchAction", windowId, actionFactory);
            this.setIdParameter(new IdParameter("projectKey", idParameter));
        }

        protected String[] getActionParameterNames() {
            // projectKey comes first, matching the id parameter set in the constructor, and both
            // values are read back by name in doEnterAction.
            return new String[]{"projectKey", "q"};
        }

        protected ResponseAction doEnterAction()
        {
            // Each value is converted as a String through the typeConvertManager bean, and the
            // same manager is handed to its QueryParameter. Since folderId is named as the URI's
            // id parameter, a projectKey of ABC arrives as folderId ABC.
            return ResponseFactory.getInstance().getResourceResponse(UrlUtil.getHtmlTemplateUri("ReleaseNotes", "folderId", new QueryParameter[]{
                    new QueryParameter("folderId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String)getActionParameters().get("projectKey"), String.class.getName()), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))),
                    new QueryParameter("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String)getActionParameters().get("q"), String.class.getName()), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))
            }));
        }
    }
}
