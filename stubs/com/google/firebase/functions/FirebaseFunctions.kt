// Stand-in for Cloud Functions for Firebase (com.google.firebase.functions): the real SDK is not
// served as a Maven package and the functions run on Google's servers. Known functions are answered
// here, in memory.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.net.URLEncoder
import java.util.UUID

/**
 * Known functions:
 * - "crearPreferenciaPago" (billing stand-in): answers unpaid with a map
 *   {"id": <preference id>, "init_point": "http://localhost:8080/pago?moneda=<moneda>&preferencia=<id>"}.
 *   It never writes anything, so no subscription is extended.
 * Any other name fails with FirebaseFunctionsException (NOT_FOUND).
 *
 * Test hooks (cleared by [resetForTests]): [failWith] makes every call fail with that exception;
 * [omitInitPoint] makes crearPreferenciaPago answer without "init_point".
 */
class FirebaseFunctions private constructor() {

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    companion object {
        private val instance = FirebaseFunctions()

        @JvmStatic
        fun getInstance(): FirebaseFunctions = instance

        /** Test hook: when set, every call fails with this exception. */
        @Volatile
        @JvmStatic
        var failWith: Exception? = null

        /** Test hook: when true, crearPreferenciaPago answers without "init_point". */
        @Volatile
        @JvmStatic
        var omitInitPoint: Boolean = false

        @JvmStatic
        fun resetForTests() {
            failWith = null
            omitInitPoint = false
        }

        internal fun answer(name: String, data: Any?): Any? {
            failWith?.let { throw it }
            return when (name) {
                "crearPreferenciaPago" -> {
                    val moneda = (data as? Map<*, *>)?.get("moneda")?.toString() ?: ""
                    val id = UUID.randomUUID().toString()
                    val link = "http://localhost:8080/pago?moneda=${URLEncoder.encode(moneda, "UTF-8")}&preferencia=$id"
                    if (omitInitPoint) mapOf("id" to id) else mapOf("id" to id, "init_point" to link)
                }
                else -> throw FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND)
            }
        }
    }
}

class HttpsCallableReference internal constructor(private val name: String) {

    /**
     * The Task is already complete when returned, since the answer is computed on the calling
     * thread; the real SDK makes an HTTPS request and completes the Task later.
     */
    fun call(data: Any?): Task<HttpsCallableResult> = try {
        Tasks.forResult(HttpsCallableResult(FirebaseFunctions.answer(name, data)))
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

class FirebaseFunctionsException(message: String, val code: Code) : FirebaseException(message) {
    /**
     * Only NOT_FOUND exists here, while the real Code enum also has values such as OK, CANCELLED,
     * INTERNAL and UNAUTHENTICATED.
     */
    enum class Code { NOT_FOUND }
}
