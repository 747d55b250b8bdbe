// Stand-in for the host's MPS collections runtime: maps one element to many (translate).
package jetbrains.mps.internal.collections.runtime;

public interface ITranslator2<T, U> {
  Iterable<U> translate(T it);
}
