/*
 * Lets FreeMarker's BeansWrapper wrap iterable values as IterableModel. The factory casts its
 * input, so a value that is not Iterable throws ClassCastException.
 */
package jetbrains.youtrack.notifications.model

import freemarker.ext.beans.BeansWrapper
import freemarker.ext.util.ModelFactory
import freemarker.template.ObjectWrapper

private object EntityExtendedBeansWrapperIterableFactory : ModelFactory {
    override fun create(it: Any?, wrapper: ObjectWrapper?) = IterableModel(it as Iterable<*>, wrapper as BeansWrapper)
}
