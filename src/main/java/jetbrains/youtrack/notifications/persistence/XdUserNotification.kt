/*
 * Stores notifications for users, keeping content and metadata as gzip-compressed, Base64-encoded
 * text in blob properties. The decompressed properties are the read and write path: their setters
 * compress through zip and their getters restore through unzip. The raw setters are private, so
 * code outside this class cannot store uncompressed text. A notification must have a recipient,
 * and deleting that user deletes the notification; the sender is optional.
 */
package jetbrains.youtrack.notifications.persistence

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp

open class XdUserNotification(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserNotification>("UserNotification", LegacyStoreContainer) {


        // Gzip-compresses and Base64-encodes the text; null or empty input gives null
        private fun zip(value: String?): String? {
            if (value == null || value.length == 0) {
                return null
            }
            val out = ByteArrayOutputStream(value.length)
            // Closing the gzip stream through use writes its trailer before out is read below.
            GZIPOutputStream(out).use {
                it.write(value.toByteArray(StandardCharsets.UTF_8))
            }
            return Base64.getEncoder().encodeToString(out.toByteArray())
        }

        /**
         * Reverses zip by Base64-decoding and then gunzipping into UTF-8 text; null input stays
         * null.
         */
        private fun unzip(c: String?): String? {
            if (c == null) {
                return null
            }
            val decoded = Base64.getDecoder().decode(c)
            val out = ByteArrayOutputStream()
            GZIPInputStream(ByteArrayInputStream(decoded)).use {
                it.copyTo(out)
            }
            return out.toString(StandardCharsets.UTF_8.displayName())
        }

    }

    var recipient by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    var sender by xdLink0_1(XdUser)
    var content by xdBlobStringProp()
        private set
    var metadata by xdBlobStringProp()
        private set

    var timestamp by xdLongProp()

    /**
     * Sets the creation time in epoch milliseconds when a new entity is built.
     */
    override fun constructor() {
        timestamp = System.currentTimeMillis()
    }

    var decompressedContent: String?
        get() = unzip(content)
        set(value) {
            // An empty string is stored as null, so reading it back gives null rather than "".
            content = zip(value)
        }

    var decompressedMetadata: String?
        get() = unzip(metadata)
        set(value) {
            metadata = zip(value)
        }
}
