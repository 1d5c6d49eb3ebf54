/*
 * Requests transient audio focus for media playback and later gives it up, using the
 * AudioFocusRequest API available from Android 8.0. All of this happens only when sy_2.mh().xm()
 * returned true at construction time. o() builds and sends the request, and mh() abandons it.
 */
package com.bytedance.sdk.openadsdk.z;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.bytedance.sdk.openadsdk.core.sy_2;

public class o {
    /**
     * Fixed at construction: when false, o() returns -1 and mh() does nothing.
     */
    private boolean enabled = false;
    private AudioAttributes attributes;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private AudioFocusRequest focusRequest;
    private AudioManager audioManager;

    public o() {
        this.enabled = sy_2.mh().xm();
        if (this.enabled) {
            // The listener is empty, so when focus is later lost or regained, nothing happens.
            this.focusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            };
            this.audioManager = (AudioManager) sy_2.getContext().getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * Builds a new request on every call and replaces the stored one. It returns
     * requestAudioFocus's result, which can be a delayed grant because delayed gain is accepted,
     * or -1 when disabled or there is no AudioManager.
     */
    public int o() {
        int result = -1;
        if (enabled) {
            final AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            this.attributes = attrs;
            AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setWillPauseWhenDucked(true)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this.focusListener)
                    .setAudioAttributes(attrs)
                    .build();
            this.focusRequest = request;
            if (this.audioManager != null) {
                result = this.audioManager.requestAudioFocus(request);
            }
        }
        return result;
    }

    /**
     * Needs a prior o() call, because it abandons only the most recent request stored by o().
     */
    public void mh() {
        if (enabled && this.audioManager != null) {
            this.audioManager.abandonAudioFocusRequest(this.focusRequest);
        }
    }
}
