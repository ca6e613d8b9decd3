/*
 * Shared helpers for the Robolectric tests. StandIns, used as a JUnit rule, resets Firestore,
 * Auth, Functions, the Google account and the view model factory before each test. After each test
 * it closes every activity started through abrirApp and clears Firestore and FirebaseApp again.
 * The other functions run on the main thread and resolve tasks at once with hecho. A test can
 * therefore call sembrar, leer, cuenta and abrirApp in plain sequence without callbacks, and use
 * idle to drain the main looper between steps.
 */
package com.belvadex.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.standin.GoogleAccountStandIn
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.io.File

/**
 * Empty stand-ins for every test. Robolectric keeps one class loader, so the in-memory Firebase
 * stand-ins and FirebaseApp's registry outlive a test unless they are cleared.
 */
class StandIns : ExternalResource() {
    override fun before() {
        // Robolectric's framework credential service never answers; without it CredentialManager
        // takes the provider that the manifest names (the Google account stand-in).
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // Each reset empties one in-memory service, so documents and users from an earlier test
        // are gone.
        FirebaseFirestore.resetForTests()
        FirebaseAuth.resetForTests()
        FirebaseFunctions.resetForTests()
        // No Google account is picked until a test sets one.
        GoogleAccountStandIn.account = null
        // AndroidViewModelFactory keeps the first test's Application in a static field; a device
        // has only one Application, Robolectric makes one a test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    override fun after() {
        // An image still loading in one test's activity would keep the next test's compose busy.
        abiertas.forEach { it.close() }
        // Clearing the list stops a later test from closing these scenarios a second time.
        abiertas.clear()
        FirebaseFirestore.resetForTests()
        // Drops the registered FirebaseApp instances, so the next test initializes from scratch.
        FirebaseApp.clearInstancesForTest()
    }
}

/**
 * This is a getter, not a stored value, so each call returns the current test's Application.
 */
val contexto: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Runs everything queued on the main looper, so anything posted there has finished before the next
 * assertion.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The stand-ins complete their tasks at once; the test thread is the main thread. */
fun <T> Task<T>.hecho(): T = result

/** A document by its slash-separated path, e.g. "sindicatos/s1/publicaciones/p1". */
fun doc(path: String): DocumentReference {
    // Segments alternate between collection and document. For "sindicatos/s1/publicaciones/p1"
    // this gives collection sindicatos and document s1, then at i = 2 collection publicaciones and
    // document p1. A path with an odd number of segments runs past the end of partes and throws.
    val partes = path.split("/")
    var ref = FirebaseFirestore.getInstance().collection(partes[0]).document(partes[1])
    for (i in 2 until partes.size step 2) ref = ref.collection(partes[i]).document(partes[i + 1])
    return ref
}

fun sembrar(path: String, vararg campos: Pair<String, Any?>) {
    // set replaces the whole document with exactly these fields; a pair with a null value stores a
    // field holding null.
    doc(path).set(hashMapOf(*campos)).hecho()
}

/**
 * data is null when the document does not exist, which tests use to check that a document is
 * absent or was deleted.
 */
fun leer(path: String): Map<String, Any?>? = doc(path).get().hecho().data

/** Creates an email account; it stays signed in, as after a registration. */
fun cuenta(email: String, password: String = "secreto123"): String =
    FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password).hecho().user!!.uid

/** The onboarding is done, so MainActivity starts on Login. */
fun onboardingHecho() {
    // commit writes synchronously, so the flag is stored before the activity reads it.
    contexto.getSharedPreferences("paro_app_prefs", Context.MODE_PRIVATE).edit()
        .putBoolean("onboarding_completado", true).commit()
}

/**
 * Every launched scenario stays here until StandIns.after closes it.
 */
private val abiertas = mutableListOf<ActivityScenario<MainActivity>>()

/** Starts MainActivity (with [intent] when given); StandIns closes it after the test. */
fun abrirApp(intent: Intent? = null): ActivityScenario<MainActivity> =
    (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
        .also { abiertas.add(it) }

/**
 * Polls the semantics tree until at least one node shows the text, and fails after 5 seconds.
 */
fun ComposeTestRule.esperar(texto: String) =
    waitUntil(5_000) { onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }

/** Scrolls the screen's lazy list to the node with [texto]. */
fun ComposeTestRule.verEnLista(texto: String) = onNode(hasScrollToNodeAction()).performScrollToNode(hasText(texto))

/** Hands [uri] to the picker the screen just opened, as the user's pick. */
fun elegir(scenario: ActivityScenario<MainActivity>, uri: Uri) = scenario.onActivity { a ->
    val s = shadowOf(a)
    // Takes the last activity started for a result and delivers RESULT_OK with the URI as its
    // data. The screen must have launched its picker first, or there is no started activity to
    // answer.
    s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/** A small picture on the device, as a picker hands it back. */
fun imagen(nombre: String): Uri {
    val f = File(contexto.cacheDir, nombre)
    // A few fixed bytes are enough content. Writing again under the same name overwrites the file
    // with identical bytes, so tests can compare an upload against it.
    f.writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3))
    return Uri.fromFile(f)
}
