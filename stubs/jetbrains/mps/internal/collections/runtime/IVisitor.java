// Stand-in for the host's MPS collections runtime: per-element action for visitAll.
package jetbrains.mps.internal.collections.runtime;

public interface IVisitor<T> {
  void visit(T it);
}
