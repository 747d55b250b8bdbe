// Stand-in for the host's MPS collections runtime: maps one element to another (select, sort keys).
package jetbrains.mps.internal.collections.runtime;

public interface ISelector<T, U> {
  U select(T it);
}
