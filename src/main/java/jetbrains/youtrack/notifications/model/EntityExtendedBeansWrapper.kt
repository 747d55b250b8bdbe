/*
 * A Freemarker object wrapper that turns persistent entities into template models. Each non-null
 * object is first passed through toXdEntity, and the result picks the model. Issues become
 * IssueEntityAdapter beans. Other entities become EntityModel. Workflow sequences and iterables
 * get their own models. Anything else falls back to default wrapping. Nulls map to NullModel, and
 * getStaticModel gives access to class statics.
 */
package jetbrains.youtrack.notifications.model

import freemarker.ext.beans.BeansWrapper
import freemarker.ext.util.ModelFactory
import freemarker.template.DefaultObjectWrapper
import freemarker.template.SimpleScalar
import freemarker.template.TemplateHashModel
import freemarker.template.TemplateModel
import freemarker.template.TemplateModelException

import javax.annotation.PostConstruct

import jetbrains.charisma.main.LocalScoped
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.workflow.wrappers.EntityWrapper
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver
import jetbrains.youtrack.api.workflow.wrappers.ValueResolverFactory
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence
import jetbrains.youtrack.gaprest.db.util.toXdEntity
import jetbrains.youtrack.notifications.accessData.IssueEntityAdapter
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.XdEntity

import mu.KLoggable
import mu.KLogger

import org.springframework.stereotype.Component

@Component("freemarkerObjectWrapper")
@LocalScoped
class EntityExtendedBeansWrapper : DefaultObjectWrapper() {

    /**
     * Filled in by init from the valueResolverFactory bean. The XdEntity branch of wrap reads it,
     * so wrap needs init to have run first.
     */
    lateinit var resolver: ValueResolver

    companion object : KLoggable {

        override val logger: KLogger = logger()

        /**
         * getModelFactory returns this for any class assignable to Iterable.
         */
        private val ITERABLE_FACTORY: ModelFactory = ModelFactory { obj, wrapper ->
            IterableModel(obj as Iterable<*>, wrapper as BeansWrapper)
        }
    }

    init {
        // Set in the constructor, so null values get NullModel even before init runs.
        setNullModel(NullModel())
    }

    @PostConstruct
    fun init() {
        resolver = (ServiceLocator.getBean("valueResolverFactory") as ValueResolverFactory).valueResolver
    }

    override fun wrap(obj: Any?): TemplateModel {
        val value = if(obj != null) toXdEntity(obj) else null
        return when (value) {
            is String -> SimpleScalar(obj as String)
            is EntityWrapper -> {
                // Issue wrappers are unwrapped into the same adapter as XdIssue values, so
                // templates see issues the same way either way.
                if (value.entity.type == XdIssue.entityType) {
                    super.wrap(IssueEntityAdapter(value.entity))
                } else {
                    EntityModel(value, this)
                }
            }
            is XdIssue -> super.wrap(IssueEntityAdapter(value.entity))
            is XdEntity -> EntityModel(resolver.wrapEntity(value.entity), this)
            is WorkflowSequence -> EntityIterableModel(value, this)
            is Iterable<*> -> IterableModel(value, this)
            else -> super.wrap(obj)
        }
    }


    override fun getModelFactory(clazz: Class<*>): ModelFactory {
        if (Iterable::class.java.isAssignableFrom(clazz)) {
            return ITERABLE_FACTORY
        }
        return super.getModelFactory(clazz)
    }

    fun getStaticModel(className: String): TemplateHashModel? {
        try {
            return staticModels.get(className) as TemplateHashModel
        } catch (tme: TemplateModelException) {
            // The failure is logged and the method returns null instead of throwing.
            logger.error("Could not create static model for $className class", tme)
        }
        return null
    }
}
