// Stand-in for the host's feature flags API: the value a feature flag takes.
package jetbrains.youtrack.api.features;

public enum FeatureFlagValue {
  ENABLED, DISABLED;

  public boolean isEnabled() {
    return this == ENABLED;
  }
}
