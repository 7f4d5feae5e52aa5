package org.fenvotra.dailystudy.host

import android.media.AudioTrack
import android.os.SystemClock

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Host stand-in: Robolectric's AudioTrack counts every written frame as played at once, so a
 * player runs through a file in a moment. This one plays frames no faster than the sample rate,
 * by the host's clock, while the track is playing, as a device's audio output does.
 */
@Implements(AudioTrack::class)
class HostAudioTrack : ShadowAudioTrack() {

    @RealObject
    private lateinit var track: AudioTrack
    private var playedMillis = 0L
    private var lastPoll = -1L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.elapsedRealtime()
        if (lastPoll >= 0 && track.playState == AudioTrack.PLAYSTATE_PLAYING) playedMillis += now - lastPoll
        lastPoll = now
        return minOf(super.getPlaybackHeadPosition().toLong(), playedMillis * track.sampleRate / 1000).toInt()
    }
}
