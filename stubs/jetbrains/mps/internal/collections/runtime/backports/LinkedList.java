// Stand-in for the host's MPS collections runtime: its linked list type, a plain java.util.LinkedList.
package jetbrains.mps.internal.collections.runtime.backports;

public class LinkedList<T> extends java.util.LinkedList<T> {
}
