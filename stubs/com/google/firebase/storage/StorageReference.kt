// Stand-in for Cloud Storage for Firebase (com.google.firebase.storage): the real SDK is not served
// as a Maven package and needs Google's servers. Objects are files under filesDir/storage-standin.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.io.File

/** An object path in the bucket, e.g. "afiliados/uid/perfil.jpg"; uploads replace what was there. */
class StorageReference internal constructor(private val path: String) {

    fun child(pathString: String): StorageReference =
        StorageReference((path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /** Copies the content behind [uri] (read through the application ContentResolver). */
    fun putFile(uri: Uri): Task<UploadTask.TaskSnapshot> = upload {
        context().contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw java.io.FileNotFoundException("Cannot read $uri")
    }

    fun putBytes(bytes: ByteArray): Task<UploadTask.TaskSnapshot> = upload { bytes }

    /** A file:// Uri of the stored object; fails with ERROR_OBJECT_NOT_FOUND if nothing was uploaded. */
    val downloadUrl: Task<Uri>
        get() = try {
            val file = file()
            if (path.isEmpty() || !file.isFile) throw StorageException("Object does not exist at location.", StorageException.ERROR_OBJECT_NOT_FOUND)
            Tasks.forResult(Uri.fromFile(file))
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    /**
     * Writes at once and returns an already completed Task; the real putFile and putBytes return
     * an UploadTask that runs in the background and can be paused or cancelled.
     */
    private fun upload(bytes: () -> ByteArray): Task<UploadTask.TaskSnapshot> = try {
        require(path.isNotEmpty()) { "Cannot upload to the root of the bucket" }
        val data = bytes()
        val file = file()
        synchronized(FirebaseStorage) {
            file.parentFile?.mkdirs()
            file.writeBytes(data)
        }
        Tasks.forResult(UploadTask.TaskSnapshot(this, data.size.toLong()))
    } catch (e: StorageException) {
        Tasks.forException(e)
    } catch (e: Exception) {
        Tasks.forException(StorageException("An unknown error occurred, please check the HTTP result code and inner exception for server response.", StorageException.ERROR_UNKNOWN, e))
    }

    private fun file() = File(File(context().filesDir, "storage-standin"), path)

    private fun context(): Context = FirebaseApp.getInstance().applicationContext

    override fun equals(other: Any?) = other is StorageReference && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = "gs://stand-in/$path"
}

/** Only a name holder here: uploads return a plain Task whose result is an UploadTask.TaskSnapshot. */
class UploadTask private constructor() {
    class TaskSnapshot internal constructor(val storage: StorageReference, val totalByteCount: Long)
}

class StorageException internal constructor(message: String, val errorCode: Int, cause: Throwable? = null) :
    com.google.firebase.FirebaseException(message) {
    init {
        if (cause != null) initCause(cause)
    }

    /**
     * Only two of the real error codes exist here, with the same values as the real ones.
     */
    companion object {
        const val ERROR_UNKNOWN = -13000
        const val ERROR_OBJECT_NOT_FOUND = -13010
    }
}
