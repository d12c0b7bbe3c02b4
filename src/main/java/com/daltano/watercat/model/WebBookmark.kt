/*
 * Stores a saved web page in Realm and offers two actions on it. One pins it as a homepage entry.
 * The other deletes bookmarks by URL in a background transaction that returns their ids to
 * QueueManager.idPool and then clears unused icons.
 */
package com.daltano.watercat.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.daltano.watercat.download.QueueManager
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.RealmField
import io.realm.annotations.Required
import io.realm.kotlin.oneOf
import java.util.Date

@RealmClass
open class WebBookmark(

    @PrimaryKey
    @RealmField(name = "id")
    var bookmarkId: Int = 0,

    @Required
    var url: String = "",

    var title: String? = null,

    @RealmField(name = "icon")
    var iconPath: String? = null,

    var date: Date = Date()

) : RealmObject() {

    /**
     * Decodes the file again on every read; BitmapFactory returns null if the file cannot be
     * decoded.
     */
    val iconBitmap: Bitmap? get() = if (iconPath != null) BitmapFactory.decodeFile(iconPath) else null

    fun addHomepage(realm: Realm) {
        val homepage = WebHomepage()
        homepage.rowId = QueueManager.idPool.nextHomepageId()
        homepage.url = url
        homepage.icon = iconPath
        homepage.title = title
        // New homepages go after the highest order: a maximum of 4 gives 5, and an empty table
        // gives 1. The caller's realm must be in a write transaction for insertOrUpdate.
        val lastPosition: Number? = realm.where(WebHomepage::class.java).max("order")
        homepage.order = if (lastPosition == null) 1 else (lastPosition as Long + 1L).toInt()
        realm.insertOrUpdate(homepage)
    }

    companion object {

        fun deleteBookmarks(context: Context, urls: Collection<String>) {
            Realm.getDefaultInstance().use {
                it.executeTransactionAsync(
                    DeleteBookmarksTransaction(urls, context),
                    SuccessCallback(urls, context)
                )
            }
        }

        private class DeleteBookmarksTransaction(private val urls: Collection<String>, context: Context) : Realm.Transaction {
            override fun execute(db: Realm) {
                val webBookmarks = db.where(WebBookmark::class.java).oneOf("url", urls.toTypedArray()).findAll()

                // Ids are released before deleteAllFromRealm, since deleted objects can no longer
                // be read.
                webBookmarks.forEach {
                    QueueManager.idPool.releaseBookmarkId(it.bookmarkId)
                }
                webBookmarks.deleteAllFromRealm()
            }
        }

        private class SuccessCallback(urls: Collection<String>, private val context: Context) : Realm.Transaction.OnSuccess {
            override fun onSuccess() {
                // Runs only after the deletion has committed, so icons still used by the removed
                // bookmarks count as unused here.
                WebHistory.removeUnusedIcons(context)
            }
        }
    }
}
