/*
 * Exposes a Java class's static members to templates under a chosen variable name, taken from the
 * static models of the configuration's wrapper. The class and name must be set before extend runs,
 * and the configuration's object wrapper must be a DefaultObjectWrapper for the cast to succeed.
 */
package jetbrains.youtrack.notifications.controller;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModelException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StaticNotificationConfigurationExtension implements NotificationConfigurationExtension {

  protected static Log log = LogFactory.getLog(StaticNotificationConfigurationExtension.class);
  private Class myClazz;
  private String myRefName;

  @Override
  public void extend(Configuration cfg) {
    TemplateHashModel models = ((DefaultObjectWrapper) cfg.getObjectWrapper()).getStaticModels();
    try {
      // Looked up by fully qualified class name, for example java.lang.Math; on failure the error
      // is logged and no variable is set.
      TemplateHashModel staticModel = (TemplateHashModel) models.get(getClazz().getName());
      // A shared variable is visible in every template of this configuration.
      cfg.setSharedVariable(getRefName(), staticModel);
    } catch (TemplateModelException e) {
      if (log.isErrorEnabled()) {
        log.error("Could not load " + getClazz().getName() + " class to freemarker configuration \"" + cfg.getClass().getName() + "\"", e);
      }
    }
  }

  public Class getClazz() {
    return myClazz;
  }

  public void setClazz(Class clazz) {
    myClazz = clazz;
  }

  public String getRefName() {
    return myRefName;
  }

  public void setRefName(String refName) {
    myRefName = refName;
  }
}
