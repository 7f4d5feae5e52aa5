/*
 * Holds an app-wide OkHttp response cache, created on first access, behind a singleton set up by
 * init. Before init, getInstance returns null.
 */
package org.fenvotra.dailystudy.util

import android.content.Context
import android.location.Location

import java.io.File
import java.io.IOException

import okhttp3.Cache

class RuntimeData private constructor(private val context: Context) {
  private var location: Location? = null
  private var meter = false
  private var cacheStore: Cache? = null

  /**
   * First access creates a 10 MiB (10 * 1024 * 1024 bytes) cache in an "http" folder under the app
   * cache directory; later calls reuse it.
   */
  val cache: Cache?
    get() {
      if (cacheStore == null) {
        cacheStore = Cache(File(context.cacheDir, "http"), 10 * 1024 * 1024)
      }
      return cacheStore
    }

  /**
   * Returns false if eviction throws IOException, true after all entries are evicted.
   */
  fun clearHttpCache(): Boolean {
    val cache = cache ?: return false
    return try {
      cache.evictAll()
      true
    } catch (e: IOException) {
      e.printStackTrace()
      false
    }
  }

  companion object {

    private var instance: RuntimeData? = null

    fun init(context: Context) {
      // Later calls keep the first instance and ignore their context.
      if (getInstance() == null) instance = RuntimeData(context)
    }

    @JvmStatic
    fun getInstance(): RuntimeData? {
      return instance
    }
  }
}
