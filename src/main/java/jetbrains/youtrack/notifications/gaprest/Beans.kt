/*
 * Top-level accessors that look up notification services by bean name and cast each one to its
 * expected type. Every read repeats the lookup, and a bean of another type makes the cast throw
 * ClassCastException. NotificationPreview reads the preview builder and both preview renderers
 * through these.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.exodus.database.TransientEntity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.notifications.controller.NotificationTemplatePreviewRenderer
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer
import jetbrains.youtrack.notifications.controller.UserDefinedTemplateManager
import jetbrains.youtrack.notifications.main.NotificationGroup
import jetbrains.youtrack.notifications.main.TestDataBuilder

val notificationTemplateManager: UserDefinedTemplateManager
  get() = ServiceLocator.getBean("userTemplateManager") as UserDefinedTemplateManager

val notificationRootGroup: NotificationGroup
  get() = ServiceLocator.getBean("rootGroup") as NotificationGroup

val notificationManagement: TransientEntity
  get() = ServiceLocator.getBean("notificationManagement") as TransientEntity

/**
 * NotificationPreview both sets this builder's issue and builds preview test data from it.
 */
val previewTestDataBuilder: TestDataBuilder
  get() = ServiceLocator.getBean("previewTestDataBuilder") as TestDataBuilder

val previewTemplateRenderer: NotificationTemplatePreviewRenderer
  get() = ServiceLocator.getBean("previewTemplateRenderer") as NotificationTemplatePreviewRenderer

val templateRenderer: NotificationTemplateRenderer
  get() = ServiceLocator.getBean("templateRenderer") as NotificationTemplateRenderer
