/*
 * Realm entity for a homepage tile ordered by its order field, with setup helpers.
 * seedHomepagesOnFirstLaunch checks and sets a setup-preference flag, then runs HomepageSeeder in
 * one transaction. The seeder fills empty homepage and bookmark tables with fixed entries, copies
 * their favicons from assets into filesDir/webicons and rewrites each icon field to the copied
 * file's absolute path. reorderHomepages renumbers order into a gapless 1..n sequence.
 */
package com.daltano.watercat.model

import android.content.Context
import com.daltano.watercat.preferences.SetupPrefs
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util.IdAllocator
import com.daltano.watercat.util2.noData
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmField
import java.io.File
import java.io.IOException
import java.util.Locale

@Suppress("PropertyName")
open class WebHomepage(
        @PrimaryKey
        @RealmField(name = "id")
        var rowId: Int = 0,
        var url: String = "",
        var title: String? = null,
        var icon: String? = null,
        var order: Int = 0
) : RealmObject() {

    companion object {

        fun seedHomepagesOnFirstLaunch(context: Context) {
            val preferences = SetupPrefs.getSetupPrefs(context)
            // The flag is written before the transaction runs, so seeding is attempted at most
            // once even if the transaction throws.
            if (preferences.getBoolean("firstLaunchHomepageBookmark", false)) return
            preferences.edit().putBoolean("firstLaunchHomepageBookmark", true).apply()
            Realm.getDefaultInstance().use {
                it.executeTransaction(HomepageSeeder(context))
            }
        }

        fun reorderHomepages() {
            Realm.getDefaultInstance().use {
                it.executeTransaction(HomepageReorderer)
            }
        }

        /**
         * Sorts by current order and renumbers: orders 2, 5, 9 become 1, 2, 3, keeping relative
         * order; rows with equal order keep whatever order the sort yields.
         */
        private object HomepageReorderer : Realm.Transaction {
            override fun execute(realm: Realm) {
                val homepages = realm.where(WebHomepage::class.java).sort("order").findAll()
                for (index in homepages.indices) {
                    homepages[index]!!.order = index + 1
                }
            }
        }

        private class HomepageSeeder(private val context: Context) : Realm.Transaction {

            override fun execute(realm: Realm) {
                val icons = context.filesDir.absolutePath + "/webicons/"
                File(icons).mkdirs()
                val asset = context.assets
                // Shared entry: it becomes the last homepage, and its url and title also seed the
                // first bookmark, so both lists point to the same guide page for the current
                // language.
                val appVersion = WebHomepage().apply {
                    icon = "medium.com.png"
                    if (Locale.getDefault().language == "in") {
                        url = "https://medium.com/@sample-author/penggunaan-aplikasi-watercat-download-manager-f8ad48fa3de2"
                        title = "Tutorial Aplikasi Watercat Download Manager"
                    } else {
                        url = "https://medium.com/@sample-author/watercat-download-manager-user-guide-dc2990a8db1b"
                        title = "Watercat Download Manager User Guide"
                    }
                }

                // Homepages are seeded only if noData holds for the homepage query; bookmarks are
                // checked separately, so one table can be seeded while the other is left alone.
                if (noData(realm.where(WebHomepage::class.java))) {
                    val bookmarks = arrayOf(
                            WebHomepage(0, "https://duckduckgo.com/", "DuckDuckGo", "duckduckgo.com.png"),
                            WebHomepage(0, "https://www.google.com/", "Google", "www.google.com.png"),
                            WebHomepage(0, "https://www.wikipedia.org/", "Wikipedia", "www.wikipedia.org.png"),
                            WebHomepage(0, "https://www.udacity.com/", "Udacity", "www.udacity.com.png"),
                            WebHomepage(0, "https://m.facebook.com/", "Facebook", "m.facebook.com.png"),
                            WebHomepage(0, "https://mobile.twitter.com/", "Twitter", "mobile.twitter.com.png"),
                            WebHomepage(0, "https://m.9gag.com/", "9GAG", "m.9gag.com.png"),
                            WebHomepage(0, "https://www.amazon.com/", "Amazon", "www.amazon.com.png"),
                            appVersion
                    )

                    // Ids and order run 1..n in array order, so the guide entry ends last with id
                    // and order 9.
                    for (i in 1..bookmarks.size) {
                        val bookmark = bookmarks[i - 1]
                        bookmark.rowId = i
                        bookmark.order = i
                        val iconFile = File(icons, bookmark.icon)

                        try {
                            // Any earlier file is deleted first; if opening or copying the asset
                            // throws, the error is only printed and the icon field still gets the
                            // target path, which may then name a missing file.
                            iconFile.delete()
                            val inputStream = asset.open("favicons/${bookmark.icon}")
                            DocumentFileUtils.copyStreamToFile(inputStream, iconFile)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        // Absolute paths are needed because the unused-icon cleaner compares
                        // stored values against absolute file paths.
                        bookmark.icon = iconFile.absolutePath
                    }

                    realm.insert(RealmList(*bookmarks))
                    // The count equals the highest seeded id because ids were assigned 1..n, so 9
                    // is stored under "homepage".
                    IdAllocator.getLastIds()["homepage"] = bookmarks.size
                }

                if (noData(realm.where(WebBookmark::class.java))) {
                    val bookmarks = arrayOf(
                            WebBookmark(0, appVersion.url, appVersion.title!!, "medium.com.png"),
                            WebBookmark(0, "https://youtu.be/WO6U3XPVpnk", "Watch Watercat Basic Tutorial", "youtu.be.png"),
                            WebBookmark(0, "https://play.google.com/store/apps/details?id=com.example.watercat", "Watercat Download Manager", "play.google.com.png"),
                            WebBookmark(0, "https://play.google.com/store/apps/details?id=com.example.ping", "Signal Detector", "play.google.com.png")
                    )

                    // Bookmarks get ids 1..4; two of them name the same asset icon, so the second
                    // copy overwrites the same file.
                    for (i in 1..bookmarks.size) {
                        val bookmark = bookmarks[i - 1]
                        bookmark.bookmarkId = i
                        val iconFile = File(icons, bookmark.iconPath!!)

                        try {
                            iconFile.delete()
                            val inputStream = asset.open("favicons/" + bookmark.iconPath!!)
                            DocumentFileUtils.copyStreamToFile(inputStream, iconFile)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        bookmark.iconPath = iconFile.absolutePath
                    }

                    val bookmarkList = RealmList(*bookmarks)
                    realm.insert(bookmarkList)
                    IdAllocator.getLastIds()["bookmark"] = bookmarkList.size
                }
            }
        }
    }
}
