/*
 * Holds a single navigation argument, the string trackId with a default of "0", and converts it to
 * and from a Bundle or a SavedStateHandle under the key "trackId".
 */
package org.fenvotra.dailystudy.ui

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class DetailFragmentArgs(
  val trackId: String = "0"
) : NavArgs {
  @Suppress("unused")
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("trackId", this.trackId)
    return result
  }

  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result["trackId"] = this.trackId
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): DetailFragmentArgs {
      bundle.classLoader = DetailFragmentArgs::class.java.classLoader
      // A missing key falls back to "0", but a key that is present with a null value throws
      // IllegalArgumentException, so null never reaches the non-null trackId.
      val __trackId: String = if (bundle.containsKey("trackId")) {
        bundle.getString("trackId") ?: throw IllegalArgumentException("Argument \"trackId\"" +
            " is marked as non-null but was passed a null value.")
      } else {
        "0"
      }
      return DetailFragmentArgs(trackId = __trackId)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): DetailFragmentArgs {
      val __trackId : String
      // The same rule applies here: an absent key gives "0", and a stored null throws.
      if (savedStateHandle.contains("trackId")) {
        __trackId = savedStateHandle.get<String?>("trackId") ?: throw IllegalArgumentException("Argument \"trackId\" is marked as non-null but was passed a null value")
      } else {
        __trackId = "0"
      }
      return DetailFragmentArgs(trackId = __trackId)
    }
  }
}
