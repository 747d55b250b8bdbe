// Stand-in for the host's localisation, rendering and small utility beans that the module looks up by name.
package jetbrains.host

import jetbrains.mps.webr.runtime.converter.FixedClassConverter
import jetbrains.mps.webr.runtime.converter.TypeConvertManager
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.l10n.LocalizationService
import jetbrains.youtrack.api.l10n.YouTrackLocalizer
import jetbrains.youtrack.api.service.MarkupRenderFactory
import jetbrains.youtrack.api.workflow.wrappers.ValueResolverFactory
import org.springframework.beans.factory.ObjectProvider
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import webr.framework.controller.CentralManager

@Configuration
open class UtilBeans {
    @Bean
    open fun localizationController(translators: ObjectProvider<ITranslator>) = LocalizationService(translators)

    @Bean
    open fun localizer(localizationController: LocalizationService) = YouTrackLocalizer(localizationController)

    @Bean
    open fun valueResolverFactory() = ValueResolverFactory()

    @Bean
    open fun markupRenderFactory() = MarkupRenderFactory()

    /** Converts through the converter beans there are (FixedClassConverter subclasses declared as beans). */
    @Bean
    open fun typeConvertManager(converters: ObjectProvider<FixedClassConverter>) = TypeConvertManager(converters.orderedStream().toList())

    @Bean
    open fun centralManager() = CentralManager()
}
