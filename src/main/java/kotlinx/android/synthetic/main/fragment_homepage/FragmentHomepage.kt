// Stands in for the Kotlin Android Extensions accessors of layout fragment_homepage (the plugin is
// gone in Kotlin 1.9). Read on a fragment: null while the fragment has no view, so the values keep a
// platform type that allows both plain and null-checked use.
package kotlinx.android.synthetic.main.fragment_homepage

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.daltano.watercat.R
import com.google.android.gms.ads.AdView

val Fragment.adView get() = AdView::class.java.cast(view?.findViewById<View>(R.id.adView))

val Fragment.recyclerView get() = RecyclerView::class.java.cast(view?.findViewById<View>(R.id.recyclerView))

val Fragment.tvEmpty get() = TextView::class.java.cast(view?.findViewById<View>(R.id.tvEmpty))
