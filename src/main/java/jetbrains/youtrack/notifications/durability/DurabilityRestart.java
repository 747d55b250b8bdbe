/*
 * Decides at application start whether the notification durability entity is reset or restarted. A
 * reset happens when event recovery reports that it ran, when the configuration parameter
 * forceReset equals "true", or when the durability feature flag is off. Otherwise it restarts. Any
 * throwable is logged and not propagated, so start never fails on it. EventRecoveryInit must be
 * set through its setter before start runs.
 */
package jetbrains.youtrack.notifications.durability;

import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter;
import jetbrains.youtrack.api.features.FeatureFlag;
import jetbrains.youtrack.event.refactoring.EventRecoveryInit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DurabilityRestart extends AppLifecycleListenerAdapter {
  /**
   * Only the exact string "true" forces a reset; any other value or a missing one does not.
   */
  private static final String FORCE_RESET_KEY = "jetbrains.youtrack.durability.forceReset";
  protected static Log log = LogFactory.getLog(DurabilityRestart.class);

  private EventRecoveryInit myEventRecoveryInit;

  public DurabilityRestart() {
  }

  public void start() {
    try {
      // All three conditions are read before the transaction opens; only the reset or restart runs
      // inside it.
      final boolean recovered = this.getEventRecoveryInit().getWasRecovered();
      final boolean forceReset = "true".equals(ConfigurationParameter.getParameter(FORCE_RESET_KEY));
      final boolean featureDisabled = !((FeatureFlag) ServiceLocator.getBean("notificationDurabilityFeatureFlag")).isEnabled();
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          if (recovered || forceReset || featureDisabled) {
            // The reason lists every active cause in a fixed order. For example, forced and
            // disabled gives "applying key jetbrains.youtrack.durability.forceReset; durability
            // feature disabling; ".
            String reason = (forceReset ? "applying key " + FORCE_RESET_KEY + "; " : "");
            reason += (recovered ? "events refactoring; " : "");
            reason += (featureDisabled ? "durability feature disabling; " : "");
            ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("notificationDurability"), "NotificationDurability")).reset(reason, (Entity) ServiceLocator.getBean("notificationDurability"));
          } else {
            ((NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("notificationDurability"), "NotificationDurability")).restart((Entity) ServiceLocator.getBean("notificationDurability"));
          }
        }
      });
    } catch (Throwable e) {
      // Catches Throwable, so even errors from bean lookup or the transaction end here.
      if (log.isErrorEnabled()) {
        log.error("Notificatoin durability restart failed", e);
      }
    }
  }

  private EventRecoveryInit getEventRecoveryInit() {
    return myEventRecoveryInit;
  }

  /**
   * Injection point; if it is never set, start fails on the null and only logs the error.
   */
  public void setEventRecoveryInit(EventRecoveryInit value) {
    myEventRecoveryInit = value;
  }
}
