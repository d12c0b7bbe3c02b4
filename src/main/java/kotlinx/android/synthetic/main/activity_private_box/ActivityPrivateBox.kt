// Stands in for the Kotlin Android Extensions accessors of layout activity_private_box (the plugin
// is gone in Kotlin 1.9). customAppBar and containersLayout exist only in the tablet layout, so they
// keep the platform type of findViewById: null on phones.
package kotlinx.android.synthetic.main.activity_private_box

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.daltano.watercat.R
import com.daltano.watercat.widget.ContainersLayout
import com.daltano.watercat.widget.CustomAppBar
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView

val Activity.drawerLayout: DrawerLayout get() = findViewById(R.id.drawerLayout)

val Activity.bottomNavigation: AHBottomNavigation get() = findViewById(R.id.bottomNavigation)

val Activity.customAppBar get() = findViewById<CustomAppBar>(R.id.customAppBar)

val Activity.containersLayout get() = findViewById<ContainersLayout>(R.id.containersLayout)

val Activity.filterSlider: MaterialDrawerSliderView get() = findViewById(R.id.filterSlider)

val Activity.mainSlider: MaterialDrawerSliderView get() = findViewById(R.id.mainSlider)

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)

val Activity.mainContent: View get() = findViewById(R.id.mainContent)
