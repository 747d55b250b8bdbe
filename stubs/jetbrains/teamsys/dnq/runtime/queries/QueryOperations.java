// Stand-in for the host's legacy entity API: queries over entity iterables, evaluated in memory.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.NodeBase;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class QueryOperations {
  public static Iterable<Entity> queryGetAll(String entityType) {
    return DnqUtils.getTransientStore().getAll(entityType);
  }

  public static Iterable<Entity> query(Iterable<Entity> source, String entityType, NodeBase node) {
    return node.apply(source == null ? queryGetAll(entityType) : source);
  }

  /**
   * Copies the source into a list when called, so reverse, distinct, skip and take here return a
   * fixed snapshot, unlike Xodus entity iterables, which are evaluated lazily when iterated.
   */
  private static <T> List<T> list(Iterable<T> source) {
    List<T> result = new ArrayList<>();
    if (source != null) {
      source.forEach(result::add);
    }
    return result;
  }

  public static <T> T getFirst(Iterable<T> source) {
    List<T> all = list(source);
    return all.isEmpty() ? null : all.get(0);
  }

  public static <T> T getLast(Iterable<T> source) {
    List<T> all = list(source);
    return all.isEmpty() ? null : all.get(all.size() - 1);
  }

  public static <T> Iterable<T> reverse(Iterable<T> source) {
    List<T> all = list(source);
    Collections.reverse(all);
    return all;
  }

  public static int getSize(Iterable<?> source) {
    return list(source).size();
  }

  public static boolean isEmpty(Iterable<?> source) {
    return source == null || !source.iterator().hasNext();
  }

  public static boolean contains(Iterable<?> source, Object e) {
    return list(source).contains(e);
  }

  public static <T> Iterable<T> distinct(Iterable<T> source) {
    return new ArrayList<>(new LinkedHashSet<>(list(source)));
  }

  public static <T> Iterable<T> skip(Iterable<T> source, int n) {
    List<T> all = list(source);
    return all.subList(Math.min(n, all.size()), all.size());
  }

  public static <T> Iterable<T> take(Iterable<T> source, int n) {
    List<T> all = list(source);
    return all.subList(0, Math.min(n, all.size()));
  }

  public static Iterable<Entity> singleton(Entity e) {
    return Collections.singletonList(e);
  }

  public static Iterable<Entity> empty(String entityType) {
    return Collections.emptyList();
  }
}
