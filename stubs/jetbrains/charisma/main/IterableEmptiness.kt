// Stand-in for the host's collection helpers: emptiness of any iterable (null counts as empty).
package jetbrains.charisma.main

fun <T> Iterable<T>?.isEmpty(): Boolean = this == null || !iterator().hasNext()

fun <T> Iterable<T>?.isNotEmpty(): Boolean = !isEmpty()
