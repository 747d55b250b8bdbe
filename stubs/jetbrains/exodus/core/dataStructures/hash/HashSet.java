// Stand-in for the entity store's utilities: a hash set.
package jetbrains.exodus.core.dataStructures.hash;

public class HashSet<E> extends java.util.HashSet<E> {
}
