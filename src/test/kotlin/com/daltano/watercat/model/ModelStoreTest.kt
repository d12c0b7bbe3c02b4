/*
 * Checks the Realm models the app stores: first-launch seeding of homepages and bookmarks, lookup
 * of a saved download task with a change listener, and task id allocation. Each test opens the
 * default Realm in a `use` block so the instance is closed afterwards. The allocator test writes
 * its tasks first and closes that Realm before creating the `IdAllocator`.
 */
package com.daltano.watercat.model

import com.daltano.watercat.AppTest
import com.daltano.watercat.util.IdAllocator
import io.realm.Realm
import io.realm.RealmChangeListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class ModelStoreTest : AppTest() {

    @Test
    fun firstLaunchSeedsHomepagesAndBookmarksOnce() {
        // App.onCreate has seeded them already.
        WebHomepage.seedHomepagesOnFirstLaunch(app)
        Realm.getDefaultInstance().use { realm ->
            val homepages = realm.where(WebHomepage::class.java).sort("order").findAll()
            assertEquals((1..9).toList(), homepages.map { it.order })
            assertEquals("https://duckduckgo.com/", homepages[0]!!.url)
            assertEquals(4, realm.where(WebBookmark::class.java).count())
            // The icon field holds a path, and the seeded icon must exist on disk as a regular
            // file.
            assertTrue(File(homepages[0]!!.icon!!).isFile)
        }
    }

    @Test
    fun savedTaskIsFoundByItsStateAndItsListenerFires() {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { it.copyToRealmOrUpdate(DownloadTask(id = 7, url = "http://127.0.0.1/a.bin", flags = 1)) }
            val task = realm.where(DownloadTask::class.java).equalTo("state", 1).findFirst()
            assertNotNull(task)
            var seen = 0
            // Realm delivers the listener through the looper rather than inside the transaction,
            // so `seen` changes only when the test idles.
            task!!.addChangeListener(RealmChangeListener<DownloadTask> { seen = it.flags })
            realm.executeTransaction { task.flags = 3 }
            idleUntil { seen == 3 }
            // After flags becomes 3, no task matches state 1 any more.
            assertEquals(0, realm.where(DownloadTask::class.java).equalTo("state", 1).count())
        }
    }

    @Test
    fun idAllocatorReusesTheFreeTaskIdsFirst() {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { r -> listOf(1, 2, 5).forEach { r.copyToRealmOrUpdate(DownloadTask(id = it)) } }
        }
        val ids = IdAllocator()
        // With ids 1, 2 and 5 taken, three calls return 3 and 4 (the gaps) and then 6 (one past
        // the highest).
        assertEquals(listOf(3, 4, 6), List(3) { ids.nextTaskId() })
    }
}
