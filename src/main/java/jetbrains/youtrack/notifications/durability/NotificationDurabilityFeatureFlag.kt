/*
 * A global feature flag, on by default and able to be switched off at runtime, that turns
 * notification durability failsafes on or off. It does this by restarting the durability entity or
 * resetting it whenever the value changes.
 */
package jetbrains.youtrack.notifications.durability

import jetbrains.charisma.maintenance.featureFlags.base.GlobalAbstractFeatureFlag
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.features.FeatureFlagValue
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability

import kotlinx.dnq.toXd

import org.springframework.stereotype.Service

@Service("notificationDurabilityFeatureFlag")
class NotificationDurabilityFeatureFlag : GlobalAbstractFeatureFlag("jetbrains.youtrack.feature.notificationsDurability", true) {

  override fun getDisplayedName() = "Notifications Durability"

  init {
    canBeSwitchedOff = true
    description = "Enables failsafes that prevent notification loss during restarts"
  }

  override fun onChange(newValue: FeatureFlagValue, oldValue: FeatureFlagValue) {
    // Enabling restarts the entity, while disabling resets it and passes a reason string.
    if (newValue.isEnabled) {
      xdDurablity.restart()
    } else {
      xdDurablity.reset("disabling of feature flag in runtime")
    }
  }

  /**
   * There is no backing field, so each read repeats the service locator lookup and the toXd
   * conversion.
   */
  private val xdDurablity: XdNotificationDurability
    get() = (ServiceLocator.getBean("notificationDurability") as Entity).toXd()

}
