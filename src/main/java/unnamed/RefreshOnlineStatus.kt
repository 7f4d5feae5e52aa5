/*
 * Rechecks connectivity when a detail page is pulled to refresh. The spinner is cleared first.
 * Then, on the main thread, an offline device gets a long toast, while an online one restarts the
 * spinner and asks the holder to refresh.
 */
package unnamed

import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.fenvotra.dailystudy.R
import org.fenvotra.dailystudy.util.AppUtil

internal suspend fun refreshOnlineStatus(
    swipeRefresh: SwipeRefreshLayout,
    adapter: DetailPagerAdapter,
    holder: DetailPagerAdapter.ViewHolder
) {
    swipeRefresh.isRefreshing = false
    val isConnected = AppUtil.isOnLine()
    withContext(Dispatchers.Main) {
        if (!isConnected) {
            Toast.makeText(
                adapter.mainActivity,
                adapter.mainActivity.getString(R.string.no_internet_connection),
                Toast.LENGTH_LONG
            ).show()
        } else {
            swipeRefresh.isRefreshing = true
            holder.onRefresh()
        }
    }
}
