// Stands in for the view accessors that the kotlin-android-extensions plugin generates for
// res/layout/fragment_profile.xml (the plugin is gone from Kotlin 2.x): one property per view id that
// ProfileFragment reads, looked up under the view it is called on.
package kotlinx.android.synthetic.main.fragment_profile.view

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.elvevio.R

/**
 * A missing id throws on read here; the plugin's accessors give null instead.
 */
val View.profileImageViewPager: ViewPager get() = findViewById(R.id.profileImageViewPager)
val View.imagePageIndicator: TextView get() = findViewById(R.id.imagePageIndicator)
val View.editProfileButton: Button get() = findViewById(R.id.editProfileButton)
val View.profileBottomContent: ConstraintLayout get() = findViewById(R.id.profileBottomContent)
val View.profilePassButton: ImageButton get() = findViewById(R.id.profilePassButton)
val View.profileLikeButton: ImageButton get() = findViewById(R.id.profileLikeButton)
val View.profileSuperLikeButton: ImageButton get() = findViewById(R.id.profileSuperLikeButton)
val View.nameLabel: TextView get() = findViewById(R.id.nameLabel)
val View.workLabel: TextView get() = findViewById(R.id.workLabel)
val View.schoolLabel: TextView get() = findViewById(R.id.schoolLabel)
val View.distanceLabel: TextView get() = findViewById(R.id.distanceLabel)
val View.aboutLabel: TextView get() = findViewById(R.id.aboutLabel)
val View.optionsButton: Button get() = findViewById(R.id.optionsButton)
val View.chatButton: Button get() = findViewById(R.id.chatButton)
val View.closeButton: Button get() = findViewById(R.id.closeButton)
