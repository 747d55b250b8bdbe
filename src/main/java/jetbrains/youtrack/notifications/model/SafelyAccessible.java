/*
 * Lets a model hand its raw accessor to EntityMethodModel argument unwrapping.
 */
package jetbrains.youtrack.notifications.model;

public interface SafelyAccessible {

    public Object getAccessor();

}
