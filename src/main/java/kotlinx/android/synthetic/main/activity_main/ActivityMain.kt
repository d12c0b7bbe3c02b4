// Stands in for the Kotlin Android Extensions accessors of layout activity_main (the plugin is gone
// in Kotlin 1.9). customAppBar and containersLayout exist only in the tablet layout, so they keep
// the platform type of findViewById: null on phones.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.daltano.watercat.R
import com.daltano.watercat.widget.ContainersLayout
import com.daltano.watercat.widget.CustomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView

val Activity.fab: FloatingActionButton get() = findViewById(R.id.fab)

val Activity.menuCard: View get() = findViewById(R.id.menuCard)

val Activity.drawerLayout: DrawerLayout get() = findViewById(R.id.drawerLayout)

val Activity.customAppBar get() = findViewById<CustomAppBar>(R.id.customAppBar)

val Activity.containersLayout get() = findViewById<ContainersLayout>(R.id.containersLayout)

val Activity.mainSlider: MaterialDrawerSliderView get() = findViewById(R.id.mainSlider)

val Activity.bottomNavigationMain: AHBottomNavigation get() = findViewById(R.id.bottomNavigationMain)

val Activity.btnOpenBrowser: View get() = findViewById(R.id.btnOpenBrowser)
