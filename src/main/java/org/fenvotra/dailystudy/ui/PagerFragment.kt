/*
 * Declares one no-argument hook, onReloadDetail, which HomeListFragment implements.
 */
package org.fenvotra.dailystudy.ui

interface PagerFragment {
    
    fun onReloadDetail()
}
