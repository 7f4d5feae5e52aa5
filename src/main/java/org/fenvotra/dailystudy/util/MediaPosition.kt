/*
 * Saves, reads and deletes a per-article playback position under "POSITION_<id>" in Defaults'
 * preferences.
 */
package org.fenvotra.dailystudy.util

object MediaPosition {
  fun set(articleID: Long, position: Long) {
    val key = "POSITION_${articleID}"
    Defaults.modifyPref(key, position)
  }

  fun get(articleID: Long): Long? {
    val key = "POSITION_${articleID}"
    // Returns -1 when nothing is stored; never null.
    return Defaults.getPref(key, -1L)
  }

  fun remove(articleID: Long) {
    val key = "POSITION_${articleID}"
    if (Defaults.prefs!!.contains(key)){
      val editor = Defaults.prefs!!.edit()
      editor.remove(key)
      editor.apply()
    }
  }
}
