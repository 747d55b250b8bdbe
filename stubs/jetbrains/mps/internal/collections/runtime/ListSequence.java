// Stand-in for the host's MPS collections runtime: a List view that reads and writes through to the wrapped list.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ListSequence<T> extends AbstractList<T> implements Sequence<T> {
  private final List<T> list;

  private ListSequence(List<T> list) {
    this.list = list;
  }

  /** A null list reads as a new empty one. */
  public static <T> ListSequence<T> fromList(List<T> list) {
    if (list instanceof ListSequence) {
      return (ListSequence<T>) list;
    }
    return new ListSequence<>(list == null ? new ArrayList<>() : list);
  }

  /** Appends the elements to the list and returns the list's view. */
  @SafeVarargs
  public static <T> ListSequence<T> fromListAndArray(List<T> list, T... elements) {
    ListSequence<T> result = fromList(list);
    result.addSequence(Arrays.asList(elements));
    return result;
  }

  public void addElement(T element) {
    list.add(element);
  }

  public void addSequence(Iterable<? extends T> elements) {
    for (T element : elements) {
      list.add(element);
    }
  }

  @Override
  public T get(int index) {
    return list.get(index);
  }

  @Override
  public T set(int index, T element) {
    return list.set(index, element);
  }

  @Override
  public void add(int index, T element) {
    list.add(index, element);
  }

  @Override
  public T remove(int index) {
    return list.remove(index);
  }

  @Override
  public int size() {
    return list.size();
  }

  @Override
  public Iterator<T> iterator() {
    return list.iterator();
  }
}
