// Stand-in for the host's MPS collections runtime: a Map view that writes through to the wrapped map and iterates as key/value mappings.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MapSequence<K, V> extends AbstractMap<K, V> implements Iterable<IMapping<K, V>> {
  private final Map<K, V> map;

  private MapSequence(Map<K, V> map) {
    this.map = map;
  }

  public static <K, V> MapSequence<K, V> fromMap(Map<K, V> map) {
    return map instanceof MapSequence ? (MapSequence<K, V>) map : new MapSequence<>(map);
  }

  @Override
  public V get(Object key) {
    return map.get(key);
  }

  @Override
  public V put(K key, V value) {
    return map.put(key, value);
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    return map.entrySet();
  }

  @Override
  public Iterator<IMapping<K, V>> iterator() {
    return map.entrySet().stream().<IMapping<K, V>>map(entry -> entry::getValue).iterator();
  }
}
