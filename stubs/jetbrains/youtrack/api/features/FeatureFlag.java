// Stand-in for the host's feature flags API: a switch that turns a feature on or off.
package jetbrains.youtrack.api.features;

public interface FeatureFlag {
  boolean isEnabled();
}
