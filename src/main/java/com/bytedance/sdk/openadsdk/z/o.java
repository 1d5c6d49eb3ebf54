package com.bytedance.sdk.openadsdk.z;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.bytedance.sdk.openadsdk.core.sy_2;

/**
 * Requests and abandons transient media audio focus. When the flag read at construction is false,
 * nothing is requested and o() returns -1.
 */
public class o {
    private boolean bl = false;
    private AudioAttributes o;
    private AudioManager.OnAudioFocusChangeListener xk;
    private AudioFocusRequest mh;
    private AudioManager ru;

    public o() {
        this.bl = sy_2.mh().xm();
        if (this.bl) {
            // Focus changes are ignored. A listener is still needed because the builder rejects
            // delayed focus gain without one.
            this.xk = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            };
            final Context context = sy_2.getContext();
            this.ru = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * Returns the requestAudioFocus result, or -1 when disabled or no AudioManager exists. Since
     * delayed gain is accepted, the result may be the delayed code rather than granted.
     */
    public int o() {
        int result = -1;
        if (bl) {
            final AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            this.o = attrs;
            AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setWillPauseWhenDucked(true)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this.xk)
                    .setAudioAttributes(attrs)
                    .build();
            // Kept so that mh() abandons the same request object.
            this.mh = request;
            if (this.ru != null) {
                result = this.ru.requestAudioFocus(request);
            }
        }
        return result;
    }

    public void mh() {
        if (bl && this.ru != null) {
            this.ru.abandonAudioFocusRequest(this.mh);
        }
    }
}
