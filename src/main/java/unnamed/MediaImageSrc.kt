/*
 * Regex replacement that turns group 1 into a bundled-asset src, e.g. "cat." becomes
 * mediaimages/cat.jpg.webp.
 */
package unnamed

import kotlin.text.MatchResult

internal object MediaImageSrc : (MatchResult) -> CharSequence {

    override fun invoke(matchResult: MatchResult): String {
        val group = matchResult.groups.get(1)
        return "src=\"file:///android_asset/mediaimages/${group?.value}jpg.webp\""
    }
}
