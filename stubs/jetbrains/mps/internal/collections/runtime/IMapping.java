// Stand-in for the host's MPS collections runtime: one key/value pair of a MapSequence.
package jetbrains.mps.internal.collections.runtime;

public interface IMapping<K, V> {
  V value();
}
