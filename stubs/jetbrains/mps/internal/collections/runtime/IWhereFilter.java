// Stand-in for the host's MPS collections runtime: element predicate for where/findFirst.
package jetbrains.mps.internal.collections.runtime;

public interface IWhereFilter<T> {
  boolean accept(T it);
}
