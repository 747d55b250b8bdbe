// Stand-in for the host's MPS collections runtime: a Set view that reads and writes through to the wrapped set.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SetSequence<T> extends AbstractSet<T> implements Sequence<T> {
  private final Set<T> set;

  private SetSequence(Set<T> set) {
    this.set = set;
  }

  /** A null set reads as a new empty one. */
  public static <T> SetSequence<T> fromSet(Set<T> set) {
    if (set instanceof SetSequence) {
      return (SetSequence<T>) set;
    }
    return new SetSequence<>(set == null ? new HashSet<>() : set);
  }

  public void addElement(T element) {
    set.add(element);
  }

  public void addSequence(Iterable<? extends T> elements) {
    for (T element : elements) {
      set.add(element);
    }
  }

  @Override
  public boolean add(T element) {
    return set.add(element);
  }

  @Override
  public boolean contains(Object element) {
    return set.contains(element);
  }

  @Override
  public boolean remove(Object element) {
    return set.remove(element);
  }

  @Override
  public int size() {
    return set.size();
  }

  @Override
  public Iterator<T> iterator() {
    return set.iterator();
  }
}
