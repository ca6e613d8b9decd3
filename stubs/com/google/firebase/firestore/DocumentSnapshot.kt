// Stand-in for Cloud Firestore (com.google.firebase.firestore): the real SDK is not served as a
// Maven package and needs Google's servers. A read of one document of the in-memory database.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

/**
 * Values read back as Firestore gives them: whole numbers as Long, decimals as Double, Timestamp,
 * String, Boolean, List, Map or null. Field names may be dotted paths ("a.b") into nested maps.
 * A typed getter on a field of another type throws, as the real SDK does.
 */
class DocumentSnapshot internal constructor(val reference: DocumentReference, data: Map<String, Any?>?) {

    /** All fields (a private copy), or null when the document does not exist. */
    val data: Map<String, Any?>? = data?.let { copyMap(it) }

    val id: String get() = reference.id

    fun exists(): Boolean = data != null

    operator fun get(field: String): Any? = data?.let { fieldValue(it, field) }.takeUnless { it === MISSING }

    fun getString(field: String): String? = typed(field)

    fun getTimestamp(field: String): Timestamp? = typed(field)

    /**
     * Only getString, getTimestamp and getLong exist here; the real snapshot also has getDouble,
     * getBoolean, getDate and toObject.
     */
    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    private inline fun <reified T> typed(field: String): T? {
        val value = get(field) ?: return null
        return value as? T ?: throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }

    override fun toString() = "DocumentSnapshot(${reference.path}, $data)"
}
