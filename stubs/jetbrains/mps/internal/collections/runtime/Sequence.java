// Stand-in for the host's MPS collections runtime: a chainable view over an Iterable (where/select/translate/concat/intersect are lazy; sort and toListSequence copy).
package jetbrains.mps.internal.collections.runtime;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public interface Sequence<T> extends Iterable<T> {

  /** A null source reads as an empty sequence. */
  @SuppressWarnings("unchecked")
  static <T> Sequence<T> fromIterable(Iterable<? extends T> source) {
    if (source instanceof Sequence) {
      return (Sequence<T>) source;
    }
    return source == null ? Collections::emptyIterator : () -> (Iterator<T>) source.iterator();
  }

  /** A null array (e.g. File.listFiles on a missing directory) reads as an empty sequence. */
  static <T> Sequence<T> fromArray(T[] array) {
    return fromIterable(array == null ? null : Arrays.asList(array));
  }

  static <T> Sequence<T> singleton(T element) {
    return fromIterable(Collections.singletonList(element));
  }

  default Sequence<T> where(IWhereFilter<? super T> filter) {
    return () -> stream(this).filter(filter::accept).iterator();
  }

  default <U> Sequence<U> select(ISelector<? super T, ? extends U> selector) {
    return () -> stream(this).<U>map(selector::select).iterator();
  }

  default <U> Sequence<U> translate(ITranslator2<? super T, ? extends U> translator) {
    return () -> stream(this).<U>flatMap(it -> stream(translator.translate(it))).iterator();
  }

  default Sequence<T> concat(Iterable<? extends T> other) {
    return () -> Stream.<T>concat(stream(this), stream(other)).iterator();
  }

  /** Elements of this sequence that also occur in other; neither source is changed. */
  default Sequence<T> intersect(Iterable<? extends T> other) {
    return () -> {
      Set<T> kept = new HashSet<>();
      other.forEach(kept::add);
      return stream(this).filter(kept::contains).iterator();
    };
  }

  /** A stable sorted copy, ordered by the selected key. */
  @SuppressWarnings("unchecked")
  default Sequence<T> sort(ISelector<? super T, ? extends Comparable<?>> key, boolean ascending) {
    Comparator<T> byKey = (a, b) -> ((Comparable<Object>) key.select(a)).compareTo(key.select(b));
    ListSequence<T> sorted = toListSequence();
    sorted.sort(ascending ? byKey : byKey.reversed());
    return sorted;
  }

  default void visitAll(IVisitor<? super T> visitor) {
    for (T it : this) {
      visitor.visit(it);
    }
  }

  /** The first element accepted by the filter, or null. */
  default T findFirst(IWhereFilter<? super T> filter) {
    for (T it : this) {
      if (filter.accept(it)) {
        return it;
      }
    }
    return null;
  }

  /** The first element, or null when empty. */
  default T first() {
    Iterator<T> it = iterator();
    return it.hasNext() ? it.next() : null;
  }

  default boolean isEmpty() {
    return !iterator().hasNext();
  }

  default boolean isNotEmpty() {
    return !isEmpty();
  }

  default int count() {
    int n = 0;
    for (T ignored : this) {
      n++;
    }
    return n;
  }

  /** A new list holding the current elements. */
  default ListSequence<T> toListSequence() {
    List<T> copy = new ArrayList<>();
    forEach(copy::add);
    return ListSequence.fromList(copy);
  }

  @SuppressWarnings("unchecked")
  default <U> U[] toGenericArray(Class<U> type) {
    return toListSequence().toArray((U[]) Array.newInstance(type, 0));
  }

  private static <E> Stream<E> stream(Iterable<E> items) {
    return StreamSupport.stream(items.spliterator(), false);
  }
}
