/*
 * A download record that is stored in Realm and can be passed in a Parcel. It keeps the source
 * URL, the target and temp folders, progress, a flag bit set and numeric state codes. It builds
 * the output file name from the URL or MIME extension, plus the extension of the `parentTask`
 * entry when there is one. Each `WaterSession` in `subTasks` owns one temp chunk file in
 * `tempPath`, named by its id. `finalizeDownload` may give the finished file a hashed or
 * custom-extension name, and `revertFileName` undoes that. Deleting sub-sessions and schedules
 * hands their ids back to `QueueManager.idPool`.
 */
package com.daltano.watercat.model

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import com.daltano.watercat.core.report.exceptions.StoragePermissionDenialException
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.extension.await
import com.daltano.watercat.extension.awaitFile
import com.daltano.watercat.extension.awaitFolder
import com.daltano.watercat.preferences.FileCategory
import com.daltano.watercat.preferences.StoragePaths
import com.daltano.watercat.settings.AppSettings
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util2.parseLongOrDefault
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmField
import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils
import java.io.File
import java.util.Date

/**
 * Several properties are stored under different Realm column names: `folder` as "saveAddress",
 * `flags` as "state", `state` as "groupLevel" and `parentTask` as "part". Renaming the Kotlin
 * property therefore leaves the stored column unchanged.
 */
public open class DownloadTask(
        @PrimaryKey
        public var id: Int = 0,
        public var url: String = "",
        @RealmField(name = "label")
        public var label: String? = null,
        public var name: String? = null,
        @RealmField(name = "saveAddress")
        public var folder: String? = null,
        @RealmField(name = "temp")
        public var tempPath: String? = null,
        public var mimeType: String? = null,
        public var eTag: String? = "",
        public var contentType: String? = null,
        fileName: String? = null,
        public var pathInfo: String? = null,
        public var errorCode: Int = 0,
        public var size: Long = 0L,
        /**
         * Current progress percentage of this download task
         */
        public var progress: Float = 0f,
        public var enabled: Boolean = false,
        /**
         * Queue flags; bits 0x10, 0x20 and 0x40 are transient
         */
        @RealmField(name = "state")
        public var flags: Int = 0,
        public var category: Int = 0,
        @RealmField(name = "groupLevel")
        public var state: Int = 0,
        dateAdded: Date = Date(),
        public var completionDate: Date? = null,
        public var expireDate: Date? = null,
        public var cookies: String? = null,
        @RealmField(name = "part")
        public var parentTask: Progress? = null
) : RealmObject(), Parcelable {

    /**
     * Null means the file still has its built name, so `getActualFileName` falls back to
     * `buildFileName`. Only `finalizeDownload`, `revertFileName` and `copy` assign it.
     */
    public var fileName: String? = fileName
        private set

    public var dateAdded: Date = dateAdded
        private set

    /**
     * Each session's id is also the file name of its temp chunk inside `tempPath`.
     */
    public var subTasks: RealmList<WaterSession> = RealmList()
        private set

    /**
     * Speed limit in bytes per second
     */
    public var speedLimit: Int = 0

    /**
     * A blank or null name becomes "server-name". `folder` is still null after `this()`, so it
     * takes the settings save dir or else the default. `flags` starts at 1.
     */
    public constructor(context: Context, preferencesHelper: AppSettings, name: String?, url: String) : this() {
        this.name = if (name.isNullOrBlank()) "server-name" else name
        this.url = url
        folder = folder ?: preferencesHelper.saveDir ?: StoragePaths.defaultSaveDir()
        tempPath = preferencesHelper.tempDir ?: StoragePaths.defaultTempDir(context)
        enabled = true
        dateAdded = Date()
        subTasks = RealmList()
        flags = 1
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the read order in `TaskCreator.createFromParcel` exactly.
     * `subTasks` and `speedLimit` are not written, so a parcelled copy has an empty list and a
     * limit of 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(url)
        dest.writeString(label)
        dest.writeString(name)
        dest.writeString(folder)
        dest.writeString(tempPath)
        dest.writeString(mimeType)
        dest.writeString(eTag)
        dest.writeString(contentType)
        dest.writeString(fileName)
        dest.writeString(pathInfo)
        dest.writeInt(errorCode)
        dest.writeLong(size)
        dest.writeFloat(progress)
        dest.writeInt(if (enabled) 1 else 0)
        // `this.` is needed because the `flags` parameter of this method shadows the property.
        dest.writeInt(this.flags)
        dest.writeInt(category)
        dest.writeInt(state)
        dest.writeSerializable(dateAdded)
        dest.writeSerializable(completionDate)
        dest.writeSerializable(expireDate)
        dest.writeString(cookies)
        // `flags` here is the parcel-write parameter, not the task's queue flags.
        dest.writeParcelable(parentTask, flags)
    }

    companion object {
        @JvmField
        @Suppress("unused")
        val CREATOR: Parcelable.Creator<DownloadTask> = TaskCreator()
    }

    public class TaskCreator : Parcelable.Creator<DownloadTask> {
        override fun createFromParcel(parcel: Parcel): DownloadTask {
            // The reads follow the constructor's parameter order. `url` is asserted non-null and
            // `dateAdded` is cast to a non-null `Date`.
            return DownloadTask(parcel.readInt(), parcel.readString()!!, parcel.readString(), parcel.readString(),
                    parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
                    parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt(),
                    parcel.readLong(), parcel.readFloat(), parcel.readInt() != 0, parcel.readInt(),
                    parcel.readInt(), parcel.readInt(), parcel.readSerializable() as Date,
                    parcel.readSerializable() as Date?, parcel.readSerializable() as Date?, parcel.readString(),
                    parcel.readParcelable<Progress>(DownloadTask::class.java.classLoader))
        }

        override fun newArray(size: Int): Array<DownloadTask?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Returns a new unmanaged object. `parentTask` is copied deeply, while `subTasks` is left as
     * an empty list.
     */
    public fun copy(): DownloadTask {
        val task = DownloadTask()
        task.id = id
        task.name = name
        task.label = label
        task.size = size
        task.errorCode = errorCode
        task.flags = flags
        task.cookies = cookies
        task.url = url
        task.progress = progress
        task.enabled = enabled
        task.folder = folder
        task.mimeType = mimeType
        task.tempPath = tempPath
        task.category = category
        task.contentType = contentType
        task.dateAdded = dateAdded
        task.completionDate = completionDate
        task.expireDate = expireDate
        task.state = state
        task.fileName = fileName
        task.parentTask = parentTask?.copy()
        task.pathInfo = pathInfo
        task.eTag = eTag
        task.speedLimit = speedLimit
        return task
    }

    public fun hasParentTask(): Boolean = parentTask != null

    /**
     * State 3 counts as both queued and failed (see `isFailed`).
     */
    public fun isQueued(): Boolean = state == 1 || state == 3

    public fun isFailed(): Boolean = state == 2 || state == 3

    /**
     * Each bit is XORed only after testing that it is set, so the XOR always clears and never
     * sets. Example: flags 0x31 becomes 0x01.
     */
    public fun clearTransientFlags() {
        if (flags and 0x40 != 0) flags = flags xor 0x40
        if (isPaused()) flags = flags xor 0x20
        if (isCancelled()) flags = flags xor 0x10
    }

    public fun isPaused(): Boolean = flags and 0x20 != 0

    public fun isCancelled(): Boolean = flags and 0x10 != 0

    /**
     * True while the task is cancelled, paused or being paused
     */
    public fun isInterrupted(): Boolean = isCancelled() || isPaused() || (flags and 0x40 != 0)

    /**
     * Does the same clearing as `clearTransientFlags` but on a local copy, leaving the task
     * unchanged. Example: 0x48 gives 0x08.
     */
    public fun getFlagsWithoutTransient(): Int {
        var flags = flags
        if (flags and 0x40 != 0) flags = flags xor 0x40
        if (flags and 0x20 != 0) flags = flags xor 0x20
        if (flags and 0x10 != 0) flags = flags xor 0x10
        return flags
    }

    /**
     * False when `folder` is null. Otherwise it checks whether the folder path ends with the label
     * of this task's category.
     */
    public fun isInFolder(context: Context): Boolean {
        return folder != null && folder!!.endsWith(FileCategory.getCategoryLabel(context, category))
    }

    /**
     * The OR runs only when none of the mask's bits are set. With flags 0x10, `addFlag(0x30)`
     * leaves 0x10.
     */
    public fun addFlag(queueFlag: Int) {
        if (flags and queueFlag == 0) flags = flags or queueFlag
    }

    /**
     * The XOR runs when any bit of the mask is set. A multi-bit mask therefore toggles every bit
     * in it: flags 0x10 with `clearFlag(0x30)` gives 0x20.
     */
    public fun clearFlag(queueFlag: Int) {
        if (flags and queueFlag != 0) flags = flags xor queueFlag
    }

    /**
     * Timestamps given in seconds are converted to milliseconds
     */
    public fun parseExpireDate(): Date? {
        // Returns null when no expiry parameter is present or its value is not positive.
        var date: Date? = null
        val uri = Uri.parse(url)
        // order is important!
        val key = when {
            // The first present key wins, so a URL that has both "expire" and "exp" uses "expire".
            uri.getQueryParameter("expire") != null -> "expire"
            uri.getQueryParameter("expires") != null -> "expires"
            uri.getQueryParameter("expired") != null -> "expired"
            uri.getQueryParameter("exp") != null -> "exp"
            else -> null
        }
        if (key != null) {
            var expire = uri.getQueryParameter(key).parseLongOrDefault()
            if (expire > 0) {
                // The current time in milliseconds has 13 digits. A value exactly 3 digits
                // shorter, such as a 10-digit seconds count, is multiplied by 1000. Values of any
                // other length are used as they are.
                if (System.currentTimeMillis().toString().length - expire.toString().length == 3)
                    expire *= 1000

                date = Date(expire)
            }
        }
        return date
    }

    /**
     * The template turns a null `name` into "null". Example: name "clip", URL ending ".mp4", no
     * parent gives "clip.mp4". With no extension but a parent, it gives "clip." plus the parent's
     * extension.
     */
    public fun buildFileName(): String {
        // Without an extension and a parent, the name is used as it is.
        return if (getFileExtension().isEmpty() && parentTask == null) "$name"
        else "$name.${getExtensionSuffix()}"
    }

    /**
     * The extension is taken from the URL first and from `mimeType` only when the URL gives none.
     * It is empty when both are missing.
     */
    public fun getFileExtension(): String {
        var extension: String = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension.isEmpty()) {
            extension = if (mimeType == null) "" else DocumentFileUtils.getExtensionFromMimeType(mimeType!!)
        }
        return extension
    }

    /**
     * Throws if `contentType` is null. "text/html; charset=utf-8" becomes "text/html".
     */
    public fun getMimeTypeWithoutParams(): String = if (contentType!!.contains(";")) contentType!!.substring(0, contentType!!.indexOf(';')) else contentType!!

    public fun getFilePath(): String {
        return DocumentFileUtils.buildPath(folder!!, getActualFileName())
    }

    public fun getActualFileName(): String {
        return fileName ?: buildFileName()
    }

    /**
     * A parent entry's total size takes precedence over this task's own `size`.
     */
    public fun getTotalSize(): Long {
        return parentTask?.totalSize ?: size
    }

    /**
     * Four cases. With a parent and an extension, the result is "ext.parentExt". With a parent
     * only, it is the parent's extension. With an extension only, it is that extension. With
     * neither, it is empty.
     */
    public fun getExtensionSuffix(): String {
        val extension = getFileExtension()
        return if (hasParentTask() && extension.isNotEmpty()) {
            "$extension.${parentTask!!.extension}"
        } else if (hasParentTask() && extension.isEmpty()) {
            parentTask!!.extension
        } else if (hasParentTask() || extension.isEmpty()) {
            ""
        } else {
            extension
        }
    }

    @Throws(StoragePermissionDenialException::class)
    public fun deleteTempFiles(context: Context, releaseIds: Boolean) {
        // Returning early also skips `getTempFiles`, and with it the throw on a null `tempPath`.
        if (subTasks.isEmpty()) {
            return
        }
        for (file in getTempFiles(context)) {
            file.delete()
        }
        if (releaseIds) {
            // The ids are collected before `deleteAllFromRealm`, because the managed sessions are
            // invalid afterwards. Under Realm's rules, that delete must run inside a write
            // transaction.
            val ids = subTasks.map { it.id }
            subTasks.deleteAllFromRealm()
            QueueManager.idPool.releaseChunkIds(ids.toTypedArray())
        }
    }

    @Throws(StoragePermissionDenialException::class)
    public fun deleteFile(context: Context) {
        DocumentFileUtils.deleteFile(context, folder!!, getActualFileName())
    }

    public fun getDocumentFile(context: Context): DocumentFile? {
        return DocumentFileUtils.getFile(context, folder!!, getActualFileName())
    }

    @Throws(StoragePermissionDenialException::class)
    public fun getTempFiles(context: Context): List<DocumentFile> {
        // A missing temp folder yields an empty list. Sessions whose chunk file does not exist are
        // skipped.
        if (tempPath == null) {
            throw NullPointerException("Null 'temp' value")
        }
        val tempFolder = DocumentFileUtils.getFolder(context, tempPath!!)
        if (tempFolder != null) {
            val files = ArrayList<DocumentFile>(subTasks.size)
            for (session in subTasks) {
                val file = tempFolder.findFile(session.id.toString())
                if (file != null && file.exists()) {
                    files.add(file)
                }
            }
            return files
        }
        return emptyList()
    }

    @Throws(StoragePermissionDenialException::class)
    public fun resetForRedownload(context: Context, releaseIds: Boolean = true) {
        completionDate = null
        progress = 0f
        // Resets `flags` to 1, which drops every other bit, not just the transient ones. The final
        // file is deleted before the temp chunks.
        flags = 1
        deleteFile(context)
        deleteTempFiles(context, releaseIds)
    }

    @Throws(StoragePermissionDenialException::class)
    public fun finalizeDownload(context: Context) {
        val settings = AppSettings(context)
        if (settings.isHideWithNomedia) {
            DocumentFileUtils.createFile(context, folder!!, ".nomedia")
        }
        // `state` is set to 4 before any renaming, whether or not the rename later succeeds.
        state = 4
        // Renaming happens only when `flags` equals exactly 8. Any other bit combination leaves
        // the built name in place.
        if (flags == 8) {
            fileName = if (settings.isHideFilename) {
                // With the hide option, the name is the MD5 of the decimal id, encoded as 32 hex
                // characters.
                String(Hex.encodeHex(DigestUtils.md5(id.toString())))
            } else {
                name
            }
            val suffix = getExtensionSuffix()
            val extension = if (suffix.isNotEmpty()) ".$suffix" else suffix
            val customExtension = settings.privateFileExtension
            // A non-empty custom extension replaces the built suffix. Example: name "clip", suffix
            // "mp4", custom extension "dat" gives "clip.dat".
            fileName += if (customExtension.isEmpty()) extension else ".$customExtension"
            // plain file path, otherwise a document URI
            if (folder!!.startsWith("/")) {
                val file = File(folder, fileName!!)
                // The target is removed first so the rename cannot collide with an older file of
                // the same name, unless it is the downloaded file itself.
                if (fileName != buildFileName()) file.delete()
                if (!File(folder, buildFileName()).renameTo(file)) {
                    // A failed rename resets `fileName`, so later lookups fall back to the built
                    // name, which the file still has.
                    fileName = null
                }
            } else {
                val file = DocumentFileUtils.getFile(context, folder!!, buildFileName())
                // On success the new name is kept and the method returns, skipping the reset
                // below.
                if (file != null && file.renameTo(fileName!!)) {
                    return
                }
                fileName = null
            }
        }
    }

    /**
     * Also deletes the parent entry and, for failed tasks, their schedule
     */
    @Throws(StoragePermissionDenialException::class)
    public fun delete(realm: Realm, removeFile: Boolean, context: Context) {
        // The temp chunks and their ids are released whether or not the final file is removed.
        if (removeFile) {
            deleteFile(context)
        }
        deleteTempFiles(context, true)
        parentTask?.deleteFromRealm()
        if (isFailed()) {
            // Only failed tasks are looked up for a schedule row, matched by the linked task's id.
            val schedule = realm.where(QueueItem::class.java).equalTo("task.id", id).findFirst()
            if (schedule != null) {
                // The id is read before `deleteFromRealm`, since the object cannot be read
                // afterwards. The alarm is cancelled and the id is returned to the pool.
                val scheduleId = schedule.itemId
                QueueManager.cancelAlarm(context, scheduleId)
                schedule.deleteFromRealm()
                QueueManager.idPool.releaseScheduleIds(arrayOf(scheduleId))
            }
        }
    }

    public fun revertFileName(context: Context) {
        // `state` returns to 0 even if the rename back fails.
        state = 0
        if (fileName != null) {
            // plain file path, otherwise a document URI
            if (folder!!.startsWith("/")) {
                val file = File(folder, fileName!!)
                val original = File(folder, buildFileName())
                // Frees the built name so the renamed file can take it, unless the renamed file
                // already has it. If the rename then fails, fileName is kept and still points at
                // the renamed file.
                if (fileName != buildFileName()) original.delete()
                if (file.renameTo(original)) {
                    fileName = null
                }
            } else {
                // For document folders the renamed file is found by `fileName`, and `fileName` is
                // cleared only if the rename back to the built name succeeds.
                val file = DocumentFileUtils.getFile(context, folder!!, fileName)
                if (file != null && file.renameTo(buildFileName())) {
                    fileName = null
                }
            }
        }
    }

    @Throws(StoragePermissionDenialException::class)
    public suspend fun suspendGetTempFiles(context: Context): List<DocumentFile> {
        val files = ArrayList<DocumentFile>(subTasks.size)
        // For plain paths it checks the file system directly. Unlike `getTempFiles`, a null
        // `tempPath` throws here through the `!!`.
        if (tempPath!!.startsWith("/")) {
            for (session in subTasks) {
                val file = File(tempPath, session.id.toString())
                if (file.isFile) {
                    files.add(DocumentFile.fromFile(file))
                }
            }
            return files
        }
        val tempFolder = DocumentFileUtils.getFolder(context, tempPath!!).awaitFolder()
        subTasks.forEach {
            val file = tempFolder.findFile(it.id.toString()).awaitFile()
            if (file != null && file.isFile) {
                files.add(file)
            }
        }
        return files
    }

    @Throws(StoragePermissionDenialException::class)
    public suspend fun suspendGetDownloadedTemp(context: Context): Long {
        var downloaded = 0L
        suspendGetTempFiles(context).forEach {
            downloaded += it.length().await()
        }
        return downloaded
    }
}
