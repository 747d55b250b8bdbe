/*
 * Extends the FreeMarker configuration with the application locale and a resolver that forbids
 * class instantiation from templates. loadSharedData registers the wiki, l10n, diff and stacktrace
 * directives as shared variables, then lets each registered extension change the configuration,
 * and logs when it finishes. loadSharedData is a separate step after construction and depends on
 * the extensions bean being available.
 */
package jetbrains.youtrack.notifications.controller;

import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.model.DiffDirectiveModel;
import jetbrains.youtrack.notifications.model.L10nDirectiveModel;
import jetbrains.youtrack.notifications.model.StacktraceDirectiveModel;
import jetbrains.youtrack.notifications.model.WikiDirectiveModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FreemarkerConfiguration extends Configuration {
  protected static Log log = LogFactory.getLog(FreemarkerConfiguration.class);

  /**
   * Used only to name this configuration in the log message.
   */
  private final String displayName;

  public FreemarkerConfiguration(String displayName) {
    this.displayName = displayName;
    setLocale(ApplicationMetaDataImpl.getLocale());
    // ALLOWS_NOTHING_RESOLVER makes templates unable to create any class through ?new.
    setNewBuiltinClassResolver(TemplateClassResolver.ALLOWS_NOTHING_RESOLVER);
  }

  public void loadSharedData() {
    setSharedVariable("wiki", new WikiDirectiveModel(null));
    setSharedVariable("l10n", new L10nDirectiveModel());
    setSharedVariable("diff", new DiffDirectiveModel());
    setSharedVariable("stacktrace", new StacktraceDirectiveModel());
    // Extensions run after the built-in directives, so an extension that sets a shared variable
    // with the same name replaces the built-in one.
    ListSequence.fromList(((NotificationConfigurationExtensions) ServiceLocator.getBean("notificationConfigurationExtensions")).getExtensions()).visitAll(new IVisitor<NotificationConfigurationExtension>() {
      public void visit(NotificationConfigurationExtension it) {
        it.extend(FreemarkerConfiguration.this);
      }
    });
    if (log.isInfoEnabled()) {
      log.info("Finished initialization of \"" + displayName + "\" freemarker configuration");
    }
  }
}
