/*
 * On application start, initialises the job processor's wait time. It then adds project templates
 * inside one transaction and touches the notificationManagement bean. stop does nothing.
 */
package jetbrains.youtrack.notifications.main;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.api.application.AppLifecycleListener;
import jetbrains.youtrack.notifications.controller.ProjectTemplatesUtil;
import jetbrains.youtrack.notifications.sending.NotificationJobProcessorUtils;

/**
 * Startup listener service to load project templates.
 */
public class NotificationLifecycleListener implements AppLifecycleListener {

  public NotificationLifecycleListener() {
  }

  public void start() {
    NotificationJobProcessorUtils.initTimeToWait();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ProjectTemplatesUtil) ServiceLocator.getBean("projectTemplatesUtil")).addProjects();
        ((Entity) ServiceLocator.getBean("notificationManagement")).hashCode();
      }

    });
  }

  public void stop() {
  }
}
