/*
 * Supplies a fixed error-message string through a file-private, no-argument function object.
 */
package jetbrains.youtrack.notifications.sending

private object JabberInterceptErrorMessage : () -> String {
    override fun invoke() = "Error during intercepting jabber message"
}
