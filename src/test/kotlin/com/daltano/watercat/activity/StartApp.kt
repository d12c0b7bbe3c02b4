/*
 * Follows the launch path from SplashActivity to MainActivity and saves images of the main screen
 * and the open drawer. MainActivity is built from the very intent the splash started. The test
 * then waits for the task list fragment and checks the title and the key views. Finally it draws
 * the decor view into PNG files.
 */
package com.daltano.watercat.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.daltano.watercat.AppTest
import com.daltano.watercat.R
import com.daltano.watercat.fragment.TaskListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The app as Android starts it: App, SplashActivity (storage granted), then MainActivity; its screen is saved as target/main-screen.png. */
// The screen is 480x800 so that the status tabs, which build their items for their width, are drawn at that size.
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun splashOpensMainScreenWithTaskList() {
        grantStorage()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idleUntil { main.supportFragmentManager.findFragmentByTag("tag_master") is TaskListFragment }
        assertEquals(main.getString(R.string.task), main.supportActionBar!!.title)
        listOf(R.id.bottomNavigationMain, R.id.fab, R.id.mainSlider).forEach { assertTrue(main.findViewById<View>(it) != null) }

        // Walks up from this class file's location to the test-classes directory. Its parent is
        // the build directory that receives both images.
        val build = generateSequence(File(javaClass.getResource("StartApp.class")!!.toURI())) { it.parentFile }
            .first { it.name == "test-classes" }.parentFile
        save(main.window.decorView, File(build, "main-screen.png"))
        // Passing false opens the drawer without animation, so a single idle is enough before
        // drawing it.
        main.findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START, false)
        idleUntil { true }
        save(main.window.decorView, File(build, "main-drawer.png"))
    }

    private fun save(view: View, file: File) {
        // Forces exactly 480 by 800 pixels, matching the bitmap, so the layout is done at that
        // size before draw. PNG is lossless, so the quality of 100 has no effect.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
