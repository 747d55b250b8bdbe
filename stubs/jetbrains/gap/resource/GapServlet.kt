// Stand-in for the host's REST layer (gap): serves the @Path resources as JSON, walking collections, elements and
// sub-resources by path segment; plain JAX-RS @GET/@POST methods are invoked as written.
package jetbrains.gap.resource

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.ReadOnlyEntity
import jetbrains.gap.resource.components.impl.SingletonRootEntityResource
import jetbrains.gap.resource.components.impl.delegate.ReadOnlyEntityWithSubResources
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.EditableDelegate
import jetbrains.gap.resource.metadata.ProvidedDelegate
import jetbrains.gap.resource.pojo.FieldException
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import mu.KotlinLogging
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AnnotationTypeFilter
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.WebApplicationException
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaType

/** The JSON side: the mapper, and reading a submitted value into a property's type. */
object GapJson {
    val mapper = jacksonObjectMapper()

    /** The root resources by their path segments. */
    var roots: Map<List<String>, Any> = emptyMap()

    /**
     * A submitted object of a type that a collection resource serves is a reference: the element of that id, taking the
     * other submitted fields of its delegated properties as its own (not written). Anything else is read by Jackson.
     */
    fun read(node: JsonNode?, type: KType): Any? {
        if (node == null || node.isNull) return null
        val cls = type.classifier as KClass<*>
        val collection = roots.values.filterIsInstance<SequenceGetter<*>>().firstOrNull { elementType(it) == cls }
        if (collection == null || !node.isObject) return mapper.convertValue<Any>(node, mapper.typeFactory.constructType(type.javaType))
        val element = collection.all.firstOrNull { idOf(it) == node["id"]?.asText() } ?: throw BadRequestException("No ${cls.simpleName} ${node["id"]}")
        cls.memberProperties.filterIsInstance<KMutableProperty1<Any, Any?>>().filter { node.has(it.name) }.forEach {
            (it.apply { isAccessible = true }.getDelegate(element) as? ProvidedDelegate<*, *>)?.keep(read(node[it.name], it.returnType))
        }
        return element
    }

    fun elementType(collection: SequenceGetter<*>) =
        collection::class.supertypes.first { it.classifier == SequenceGetter::class }.arguments[0].type?.classifier

    fun idOf(element: Any?): String? = element?.let { e -> e::class.memberProperties.firstOrNull { it.name == "id" }?.getter?.call(e)?.toString() }
}

class GapServlet(private val context: ApplicationContext) : HttpServlet() {
    private val logger = KotlinLogging.logger {}

    /** Every @Path class under jetbrains: its Spring bean when it has one, else one instance made with its fields autowired. */
    override fun init() {
        val scanner = ClassPathScanningCandidateComponentProvider(false).apply { addIncludeFilter(AnnotationTypeFilter(Path::class.java)) }
        GapJson.roots = scanner.findCandidateComponents("jetbrains").map { Class.forName(it.beanClassName) }.associate { cls ->
            cls.getAnnotation(Path::class.java).value.split('/').filter { it.isNotEmpty() } to
                (context.getBeanProvider(cls).ifAvailable ?: context.autowireCapableBeanFactory.createBean(cls))
        }
    }

    override fun service(req: HttpServletRequest, resp: HttpServletResponse) {
        val segments = (req.pathInfo ?: "").split('/').filter { it.isNotEmpty() }
        val (status, body) = try {
            200 to DnqUtils.getTransientStore().transactional { dispatch(req, segments) }
        } catch (e: FieldException) {
            400 to mapOf("error" to e.code, "error_field" to e.field, "error_description" to e.message)
        } catch (e: WebApplicationException) {
            e.response.status to mapOf("error" to e.response.statusInfo.reasonPhrase, "error_description" to e.message)
        } catch (e: Exception) {
            logger.error(e) { "${req.method} ${req.pathInfo} failed" }
            500 to mapOf("error" to "server_error", "error_description" to e.toString())
        }
        resp.status = status
        resp.contentType = "application/json;charset=UTF-8"
        GapJson.mapper.writeValue(resp.writer, body)
    }

    private fun dispatch(req: HttpServletRequest, segments: List<String>): JsonNode {
        val (rootPath, root) = GapJson.roots.entries.filter { segments.take(it.key.size) == it.key }.maxByOrNull { it.key.size }
            ?: throw NotFoundException()
        val resource = segments.drop(rootPath.size).fold(root) { node, segment -> child(node, segment) }
        return when (req.method) {
            "GET" -> get(resource)
            "POST" -> post(resource, req)
            else -> throw WebApplicationException(405)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun child(node: Any, segment: String): Any = when {
        node is SequenceGetter<*> -> (node as SequenceGetter<Any?>).let { c ->
            c.getElementResource(checked(c.all.firstOrNull { GapJson.idOf(it) == segment } ?: throw NotFoundException()))
        }
        node is SingletonRootEntityResource<*> && node is DelegateBasedSubResourceGetter<*> -> property(checked(node.doGet()), segment, true)
        node is SingleValueWithSubResources<*> -> property(checked(node.entity), segment, true)
        node is ReadOnlyEntity<*> -> getters(node)[segment]?.let { unwrap { it.invoke(node) } }
            ?: if (node is ReadOnlyEntityWithSubResources<*>) property(checked(node.entity), segment, false) else throw NotFoundException()
        else -> throw NotFoundException()
    }

    /** The property as a sub-resource: updatable when its delegate is editable (and the owner is), else read-only. */
    @Suppress("UNCHECKED_CAST")
    private fun property(owner: Any, name: String, updatable: Boolean): Any {
        val property = owner::class.memberProperties.firstOrNull { it.name == name } as KProperty1<Any, Any?>? ?: throw NotFoundException()
        val value = property.get(owner) ?: throw NotFoundException()
        return when {
            updatable && property.apply { isAccessible = true }.getDelegate(owner) is EditableDelegate<*> -> SingleValueWithSubResources(value)
            value is Entity || value is DelegateProvider<*> -> ReadOnlyEntityWithSubResources(value)
            else -> value
        }
    }

    private fun get(resource: Any): JsonNode {
        jaxRsMethod(resource, GET::class.java)?.let { return json(unwrap { it.invoke(resource) }) }
        return when (resource) {
            is SequenceGetter<*> -> json(resource.all.filter { it !is Secured || it.canAccess() }.toList())
            is SingletonRootEntityResource<*> -> json(checked(resource.doGet()))
            is SingleValueWithSubResources<*> -> json(checked(resource.entity))
            is ReadOnlyEntity<*> -> (json(checked(resource.entity)) as ObjectNode).apply {
                getters(resource).forEach { (name, getter) -> unwrap { getter.invoke(resource) }.let { if (!isResource(it)) set<JsonNode>(name, json(it)) } }
            }
            else -> json(resource)
        }
    }

    private fun post(resource: Any, req: HttpServletRequest): JsonNode {
        jaxRsMethod(resource, POST::class.java)?.let { return json(unwrap { it.invoke(resource) }) }
        val entity = when (resource) {
            is SingletonRootEntityResource<*> -> resource.doGet()
            is SingleValueWithSubResources<*> -> resource.entity
            else -> throw WebApplicationException(405)
        }
        val submitted = SubmittedEntity(GapJson.mapper.readTree(req.reader) as? ObjectNode ?: throw BadRequestException("A JSON object is expected"))
        @Suppress("UNCHECKED_CAST")
        when (checked(entity)) {
            is Entity -> (entity as Entity).updateFrom(submitted)
            is DelegateProvider<*> -> (entity as DelegateProvider<Entity>).updateFrom(submitted)
        }
        return json(entity)
    }

    private fun <T> checked(entity: T): T = entity.also { if (it is Secured && !it.canAccess()) throw ForbiddenException() }

    private fun json(value: Any?): JsonNode = GapJson.mapper.valueToTree(value)

    private fun jaxRsMethod(resource: Any, annotation: Class<out Annotation>): Method? =
        resource.javaClass.methods.firstOrNull { it.isAnnotationPresent(annotation) && it.parameterCount == 0 }

    /** The getX() methods that subclasses of ReadOnlyEntity add, by x. */
    private fun getters(resource: ReadOnlyEntity<*>): Map<String, Method> =
        generateSequence<Class<*>>(resource.javaClass) { it.superclass }.takeWhile { ReadOnlyEntity::class.java.isAssignableFrom(it) && it != ReadOnlyEntity::class.java && it != ReadOnlyEntityWithSubResources::class.java }
            .flatMap { it.declaredMethods.asSequence() }.filter { it.name.startsWith("get") && it.parameterCount == 0 }
            .associateBy { it.name.removePrefix("get").replaceFirstChar(Char::lowercaseChar) }
            .onEach { it.value.isAccessible = true }

    private fun isResource(value: Any?) = value is SequenceGetter<*> || value is ReadOnlyEntity<*> || value is SingleValueWithSubResources<*>

    private fun unwrap(call: () -> Any?): Any? = try {
        call()
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }
}
