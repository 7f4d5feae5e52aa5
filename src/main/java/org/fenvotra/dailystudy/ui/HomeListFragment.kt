/*
 * Hosts a ViewPager2 backed by HomePagerAdapter and uses it to swipe through the activity's
 * selected date. The resting page is 0 when the selected date is the earliest one and 1 otherwise.
 * Swiping to another page makes MainActivity shift the date by the page difference, then
 * onReloadDetail refreshes the adapter and moves the pager back to the resting page. The binding
 * exists only between onCreateView and onDestroyView, so each delayed main-thread callback checks
 * _binding first.
 */
package org.fenvotra.dailystudy.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import org.fenvotra.dailystudy.app.Analytics
import org.fenvotra.dailystudy.databinding.PageFragmentBinding
import org.fenvotra.dailystudy.util.AppUtil

class HomeListFragment : Fragment(), PagerFragment {

    private var _binding: PageFragmentBinding? = null

    /**
     * Created in onCreateView; null before that, which onConfigurationChanged checks.
     */
    var homePagerAdapter: HomePagerAdapter? = null

    val mainActivity: MainActivity?
        get() = activity as MainActivity?

    var orientation: Int = 0
    val TAG = "HomeListFragment"

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        _binding = PageFragmentBinding.inflate(inflater, container, false)
        val root: View = binding.root
        // The non-null assertion requires the fragment to be attached to a MainActivity when its
        // view is created.
        homePagerAdapter = HomePagerAdapter(mainActivity!!)
        binding.viewPager.adapter = homePagerAdapter
        binding.viewPager.setCurrentItem(if (AppUtil.isEarliestDate(mainActivity?.selectedDate))  0 else  1,false)
        // Sets the same resting page again 3 ms later; the null check skips this if the view was
        // destroyed in between.
        Handler(Looper.getMainLooper()).postDelayed({
            if (_binding != null) {
                binding.viewPager.setCurrentItem(if (AppUtil.isEarliestDate(mainActivity?.selectedDate)) 0 else 1, false)
            }
        }, 3L)

        binding.authorSelectorLayer.visibility = View.GONE
        binding.trackSelectorButton.visibility = View.GONE
        binding.fullPlayerLayer.visibility = View.GONE
        binding.playerLayer.visibility = View.GONE

        binding.viewPager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                Log.d(TAG,  "view_pager onPageSelected $position")
                val target = if (AppUtil.isEarliestDate(mainActivity?.selectedDate))  0 else  1
                if (position != target) {
                    // Example: with resting page 1, swiping to page 2 gives dayDiff 1 and swiping
                    // to page 0 gives -1; at the earliest date the resting page is 0, so page 1
                    // gives 1.
                    val dayDiff = position - target
                    mainActivity?.changeDate(dayDiff, null, false, false,"home_swipe")

                    onReloadDetail()
                }
            }
        })

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        orientation = resources.configuration.orientation
        Log.d(TAG, "onViewCreated")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Compared with the stored value before super runs; the stored orientation is then
        // refreshed and only the resting page is rebound.
        val orientationChanged = orientation != newConfig.orientation
        super.onConfigurationChanged(newConfig)
        if (orientationChanged && homePagerAdapter != null) {
            orientation = resources.configuration.orientation
            val position = if (AppUtil.isEarliestDate(mainActivity?.selectedDate))  0 else  1
            binding.viewPager.adapter!!.notifyItemChanged(position)
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        mainActivity?.setToolbarTitle("Daily Study")
        Analytics.from(this)?.setScreenName("home", activity, javaClass.simpleName)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d(TAG, "onAttach")
    }

    override fun onReloadDetail() {
        Log.d(TAG, "onReloadDetail")
        Handler(Looper.getMainLooper()).post {
            // Read when this posted block runs, so it already reflects a date changed just before
            // the call.
            val position = if (AppUtil.isEarliestDate(mainActivity?.selectedDate)) 0 else 1
            homePagerAdapter?.apply {
                // With two pages the whole set is rebound. Otherwise only page 1 is updated now,
                // and with three pages, pages 0 and 2 are updated two loop passes later, after the
                // pager has been moved back.
                if (itemCount == 2) {
                    this.notifyDataSetChanged()
                } else {
                    this.notifyItemChanged(1)
                }
                Handler(Looper.getMainLooper()).post {
                    if (_binding != null) {
                        binding.viewPager.setCurrentItem(position, false)
                    }
                    if (itemCount == 3) {
                        Handler(Looper.getMainLooper()).post {
                            this.notifyItemChanged(0)
                            this.notifyItemChanged(2)
                        }
                    }
                }
            }
            // 100 ms later a fake drag is started and ended with no movement, only while the view
            // still exists.
            Handler(Looper.getMainLooper()).postDelayed({
                if (_binding != null) {
                    binding.viewPager.beginFakeDrag()
                    binding.viewPager.endFakeDrag()
                }
            }, 100L)
        }
    }
}
