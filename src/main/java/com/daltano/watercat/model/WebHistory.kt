/*
 * Realm entity for a visited page, plus helpers that copy a history row into a bookmark or
 * homepage row and manage favicon PNGs under filesDir/webicons. saveIcon writes or reuses an icon
 * file and returns its absolute path, which is the form held in icon fields. UnusedIconCleaner
 * later deletes any file in that folder whose absolute path no history, bookmark or homepage row
 * references. addBookmark and addHomepage call realm.insert directly, so they must run inside a
 * caller's write transaction.
 */
package com.daltano.watercat.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.util2.IoUtils
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmField
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.Date

@Suppress("PropertyName")
open class WebHistory(
        @PrimaryKey
        @RealmField(name = "id")
        var rowId: Long = 0,
        var date: Date = Date(),
        var url: String = "",
        @RealmField(name = "title")
        var title: String? = null,
        var icon: String? = null,
        @RealmField(name = "state")
        var state: Int = 0
) : RealmObject() {

    /**
     * Falls back to the URL's own host when the stored title is null or blank.
     */
    val hostName: String?
        get() = if (title.isNullOrBlank()) Uri.parse(url).host else title

    /**
     * Decodes the file on every access; null when icon is null or the file cannot be decoded.
     */
    val iconBitmap: Bitmap?
        get() = icon?.let { BitmapFactory.decodeFile(it) }

    /**
     * The bookmark title uses hostName, so a blank history title becomes the URL host; the id
     * comes from the shared id pool, not from rowId.
     */
    fun addBookmark(realm: Realm) {
        val bookmark = WebBookmark()
        bookmark.bookmarkId = QueueManager.idPool.nextBookmarkId()
        bookmark.url = url
        bookmark.iconPath = icon
        bookmark.date = date
        bookmark.title = hostName
        realm.insert(bookmark)
    }

    fun addHomepage(realm: Realm) {
        val homepage = WebHomepage()
        homepage.rowId = QueueManager.idPool.nextHomepageId()
        homepage.url = url
        homepage.icon = icon
        homepage.title = hostName
        // Appends after the current highest order: with orders 1..4 the new row gets 5, and with
        // no homepages it gets 1. Realm returns the max of an integer field as a Long, hence the
        // cast.
        val maxOrder = realm.where(WebHomepage::class.java).max("order")
        homepage.order = if (maxOrder == null) 1 else ((maxOrder as Long) + 1).toInt()
        realm.insert(homepage)
    }

    class IconInfo {
        var filePath: String? = null
        var url: String? = null
    }

    companion object {

        /**
         * Returns null when icon is null, the URL has no host, or writing fails; a cached file
         * with identical pixels is reused without being rewritten.
         */
        fun saveIcon(context: Context, icon: Bitmap?, url: String): IconInfo? {
            if (icon == null) return null

            val uri = Uri.parse(url)
            val host = uri.host ?: return null
            val iconInfo = IconInfo()
            val path = uri.path
            iconInfo.url = uri.scheme!! + "://" + uri.authority + path

            // Slashes become dots, so host example.com with path /img/f gives example.com.img.f;
            // full paths over 250 characters are cut to 245 before .png is appended.
            val iconFilename = "$host${path!!.replace('/', '.')}"
            var iconFile = "${context.filesDir.absolutePath}/webicons/$iconFilename"
            if (iconFile.length > 250) iconFile = iconFile.substring(0, 245) // safety

            // Removes every ".." sequence anywhere in the full path, so no parent-directory
            // segment survives in the file name.
            val file = File("$iconFile.png".replace("..", "")) // avoid something like ..../.
            file.parentFile.mkdirs()

            if (file.isFile) { // compare new icon with cached icon
                val cachedIcon = BitmapFactory.decodeFile(file.absolutePath)
                if (icon.sameAs(cachedIcon)) {
                    iconInfo.filePath = file.absolutePath
                    return iconInfo
                }
            }

            var out: FileOutputStream? = null
            try {
                out = FileOutputStream(file)
                // PNG is lossless, so the quality argument 0 is ignored.
                if (icon.compress(Bitmap.CompressFormat.PNG, 0, out)) {
                    iconInfo.filePath = file.absolutePath
                    return iconInfo
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } finally {
                IoUtils.close(out)
            }
            return null
        }

        fun removeUnusedIcons(context: Context) {
            Realm.getDefaultInstance().use {
                it.executeTransaction(UnusedIconCleaner(context))
            }
        }

        /**
         * Collects the icon paths referenced by histories, bookmarks and homepages into one set,
         * then deletes each file in webicons whose absolute path is not in that set.
         */
        private class UnusedIconCleaner(private val context: Context) : Realm.Transaction {

            override fun execute(realm: Realm) {
                val histories = realm.where(WebHistory::class.java)
                        .isNotNull("icon")
                        .distinct("icon")
                        .findAll()
                val validIcons = HashSet<String?>(histories.size)
                histories.forEach { validIcons.add(it.icon) }
                realm.where(WebBookmark::class.java)
                        .isNotNull("icon")
                        .distinct("icon")
                        .findAll()
                        .forEach { validIcons.add(it.iconPath) }
                realm.where(WebHomepage::class.java)
                        .isNotNull("icon")
                        .distinct("icon")
                        .findAll()
                        .forEach { validIcons.add(it.icon) }

                // listFiles returns null when the folder is missing, in which case nothing is
                // deleted.
                File(context.filesDir.absolutePath + "/webicons")
                        .listFiles()
                        ?.forEach { icon ->
                            if (!validIcons.contains(icon.absolutePath))
                                icon.delete()
                        }
            }
        }
    }
}
