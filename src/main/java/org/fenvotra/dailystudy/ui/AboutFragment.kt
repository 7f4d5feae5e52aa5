/*
 * Shows the About screen as a list with a version header and four link rows (contact, donate,
 * review, more apps), and opens the address of whichever row is tapped. onCreate and onResume set
 * the toolbar title through the hosting MainActivity, and onResume also reports the screen to
 * analytics. onCreateView inflates the list and a separate header binding and builds a list of
 * URLs that matches the row titles by index. Its click listener maps the tapped position back to
 * that index. Both bindings are held only from onCreateView to onDestroyView, which clears them.
 */
package org.fenvotra.dailystudy.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import org.fenvotra.dailystudy.BuildConfig
import org.fenvotra.dailystudy.R
import org.fenvotra.dailystudy.app.Analytics
import org.fenvotra.dailystudy.databinding.AboutFragmentBinding
import org.fenvotra.dailystudy.databinding.AboutHeaderBinding
import org.fenvotra.dailystudy.util.AppUtil

class AboutFragment : Fragment() {
    private var _binding: AboutFragmentBinding? = null
    private var _aboutHeaderBinding: AboutHeaderBinding? = null
    /**
     * Set from the host activity in onCreate and again in onCreateView; the cast requires the host
     * to be a MainActivity.
     */
    private lateinit var mainActivity: MainActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity == null)
            return
        mainActivity = activity as MainActivity
        // Only a fresh creation sets the title here; after a restore, onResume sets it anyway.
        if (savedInstanceState === null) {
            mainActivity.setToolbarTitle("About")
        }
    }

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!
    /**
     * Same lifetime as binding: non-null only between onCreateView and onDestroyView.
     */
    private val aboutHeaderBinding get() = _aboutHeaderBinding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = AboutFragmentBinding.inflate(inflater, container, false)
        val view = binding.root

        if (activity == null) {
            return view
        }
        mainActivity = activity as MainActivity

        // Each whitespace character in the subject path becomes %20, so the version name and code
        // fit into one URL path; for example "Android v{name} ({code})" becomes
        // "Android%20v{name}%20({code})".
        val appLink =
            "https://www.fenvotra.org/${Regex("\\s").replace(
                "tools/feedback_cdo/subject/DailyStudy Android v${BuildConfig.VERSION_NAME} " +
                        "(${BuildConfig.VERSION_CODE}) Contact Us", "%20"
            )}#utm_source=android&utm_medium=app&utm_campaign=dailystudy_app"

        // Order must match aboutTitles, because a tap at list position p reads index p - 1 of both
        // lists; the third entry is the store listing for this package.
        var aboutItems = arrayListOf(
            appLink,
            "https://www.fenvotra.org/tools/donate/donate_cdo/aid/161548/sc/DailyStudy_Android/jewish/Donate.htm#utm_source=android&utm_medium=app&utm_campaign=dailystudy_app",
            "https://play.google.com/store/apps/details?id=${mainActivity.packageName}",
            "https://play.google.com/store/apps/developer?id=Fenvotra.org+Jewish+Apps",
        )

        // Build the intent to show in Custom Tabs.
        val params = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(ContextCompat.getColor(mainActivity, R.color.background))
            .build()
        // The light scheme sets only the toolbar colour and the dark scheme only the navigation
        // bar; COLOR_SCHEME_SYSTEM lets the tab follow the system theme.
        val darkParams = CustomTabColorSchemeParams.Builder()
            .setNavigationBarColor(ContextCompat.getColor(mainActivity, R.color.colorPrimaryDark))
            .build()
        val builder = CustomTabsIntent.Builder()
            .setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM)
            .setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, params)
            .setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, darkParams)
        val customTabsIntent = builder.build()

        // Inflated without a parent and then attached as the list header, so it takes position 0
        // and shifts every row down by one.
        _aboutHeaderBinding = AboutHeaderBinding.inflate(mainActivity.layoutInflater)
        // The version_text string takes the version name and the version code as its two format
        // arguments, in that order.
        aboutHeaderBinding.versionTextview.text = String
            .format(
                getString(R.string.version_text),
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE
            )

        view.addHeaderView(aboutHeaderBinding.root)

        var aboutTitles = arrayListOf(
            "Contact Us", "Donate",
            "Leave a Review", "More Apps"
        )

        view.adapter = ArrayAdapter(mainActivity, android.R.layout.simple_list_item_1, aboutTitles)

        // Positions count the header, so tapping "Donate" gives position 2, which reads index 1 of
        // both aboutItems and aboutTitles.
        view.setOnItemClickListener { parent, view, position, id ->

            // Position 0 is the header view
            if (position == 0) return@setOnItemClickListener

            if (aboutItems.size < position - 1) throw Exception("3")

            val item = Uri.parse(aboutItems[position - 1])

            // Send event
            Analytics.from(this)?.sendEvent(
                "tap_external_link",
                aboutTitles[position - 1]
            )

            // The review link is opened outside of Custom Tabs
            if (position - 1 == 2) {
                // Index 2 is the review link, started as a plain VIEW intent so the system picks
                // the handler; if no app can handle it, the exception message is shown as a toast.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, item))
                } catch (ex: ActivityNotFoundException) {
                    Log.e("1", "Exception occurred, stack trace: ${ex.stackTraceToString()}")
                    AppUtil.showToast(
                        mainActivity,
                        ex.localizedMessage ?: ex.message ?: "Could not open link"
                    )
                } catch (e: Exception) {
                    Log.e("2", "Exception occurred, stack trace: ${e.stackTraceToString()}")
                    e.printStackTrace()
                }
            } else {
                // Every other link opens in the Custom Tab built above.
                customTabsIntent.launchUrl(mainActivity, item)
            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()


        // Set on every resume so the title comes back when the user returns to this fragment.
        mainActivity.setToolbarTitle("About")

        // Send event
        Analytics.from(this)?.setScreenName(
            "about",
            activity,
            javaClass.simpleName
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Both getters throw from here until the next onCreateView inflates new bindings.
        _binding = null
        _aboutHeaderBinding = null
    }


}
