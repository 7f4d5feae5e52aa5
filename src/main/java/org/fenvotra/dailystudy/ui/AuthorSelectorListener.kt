/*
 * Callbacks for row taps and subscribe toggles, identified by list position.
 */
package org.fenvotra.dailystudy.ui

interface AuthorSelectorListener {
    fun onSelected(position: Int)
    fun onSubscribed(position: Int, subscribed: Boolean)
}
