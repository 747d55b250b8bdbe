// Stand-in for the host's feature flags: a flag for the whole server, on or off by the system property named by its id (else its default).
package jetbrains.charisma.maintenance.featureFlags.base;

import jetbrains.youtrack.api.features.FeatureFlag;
import jetbrains.youtrack.api.features.FeatureFlagValue;

public abstract class GlobalAbstractFeatureFlag implements FeatureFlag {
  private final String id;
  private final boolean enabledByDefault;
  private boolean canBeSwitchedOff;
  private String description;

  public GlobalAbstractFeatureFlag(String id, Boolean enabledByDefault) {
    this.id = id;
    this.enabledByDefault = enabledByDefault;
  }

  public abstract String getDisplayedName();

  public boolean getCanBeSwitchedOff() {
    return canBeSwitchedOff;
  }

  public void setCanBeSwitchedOff(boolean value) {
    canBeSwitchedOff = value;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String value) {
    description = value;
  }

  public void onChange(FeatureFlagValue newValue, FeatureFlagValue oldValue) {
  }

  public boolean isEnabled() {
    String value = System.getProperty(id);
    return value == null ? enabledByDefault : Boolean.parseBoolean(value);
  }
}
