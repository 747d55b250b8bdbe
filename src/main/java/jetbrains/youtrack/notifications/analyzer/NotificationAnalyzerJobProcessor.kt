/*
 * Single-threaded job processor registered as the Spring service notifyingAnalyzerJobProcessor.
 * Once it is constructed it installs the analyzer exception handler and starts, and on bean
 * destruction it finishes through its parent class.
 */
package jetbrains.youtrack.notifications.analyzer

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy

import jetbrains.charisma.main.LocalScoped
import org.springframework.stereotype.Service
import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor

@Service("notifyingAnalyzerJobProcessor")
@LocalScoped
open class NotificationAnalyzerJobProcessor : BeanContainerAwareSingleThreadDelegatingJobProcessor("NotificationAnalyzerJobProcessor") {

    @PostConstruct
    fun init() {
        // The handler is set before start so that it is already in place when jobs begin to run.
        exceptionHandler = NotificationAnalyzerExceptionHandler()
        start()
    }

    @PreDestroy
    override fun finish() {
        super.finish()
    }
}
