// Stand-in for the host's REST layer (gap): a collection resource, its elements found by id.
package jetbrains.gap.resource.components

interface SequenceGetter<T> {
    val all: Sequence<T>

    /** The resource that serves one element of [all]. */
    fun getElementResource(element: T): Any
}
