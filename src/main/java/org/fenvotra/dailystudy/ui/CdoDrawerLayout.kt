/*
 * A drawer layout that stops intercepting touch events while its drawers are locked open, so
 * touches reach the child views.
 */
package org.fenvotra.dailystudy.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.drawerlayout.widget.DrawerLayout

class CdoDrawerLayout(context: Context, attrs: AttributeSet): DrawerLayout(context, attrs) {
  private var mDisallowintercept = false

  override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
    return !mDisallowintercept && super.onInterceptTouchEvent(ev)
  }

  override fun setDrawerLockMode(lockMode: Int) {
    super.setDrawerLockMode(lockMode)
    // Any other lock mode restores normal interception.
    mDisallowintercept = lockMode == LOCK_MODE_LOCKED_OPEN
  }
}
