/*
 * Synthesizes short sound effects and looping background music as 16-bit mono PCM at runtime and
 * plays them through AudioTrack, with optional vibration and on/off switches saved in
 * SharedPreferences. The constructor builds the effects once into fixed buffers. Effect calls only
 * queue a buffer, and a dedicated thread writes the queue into a streaming track. Music for each
 * mood is synthesized on a short-lived thread, cached, and looped on a static track; a token
 * counter and the object's monitor decide which start wins. suspend, resume and release gate both
 * paths through volatile flags, and after release no sound plays again.
 */
package com.brinera.mi;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One instance owns a streaming effect track, its feeder thread, at most one looping music track
 * and the cached music samples, and release frees the tracks and the thread.
 */
public class AudioSfx {

    private static final String TAG = "AudioSfx";

    /**
     * Mood ids 0 to 3 are the only values bgmData synthesizes. Any other id, BGM_NONE included,
     * yields null, so no music starts.
     */
    public static final int BGM_MENU = 0;
    public static final int BGM_MEMORY = 1;
    public static final int BGM_LIGHTNING = 2;
    public static final int BGM_PUZZLE = 3;

    public static final int BGM_NONE = -1;

    /**
     * Sample rate in Hz, shared by synthesis and both track formats. Second-based times convert
     * with it, so 0.16 s becomes round(0.16 × 44100) = 7056 samples.
     */
    private static final int SR = 44100;
    /**
     * Waveform ids understood by sample. Any other value falls through to the SINE shape.
     */
    private static final int SINE = 0, TRI = 1, SOFT_SQUARE = 2, NOISE = 3;
    /**
     * Music loop length in seconds. synthBgm fills exactly this much audio, and pad rounds its
     * frequencies against it.
     */
    private static final double LOOP = 16.0;
    /**
     * Semitone offsets of a major pentatonic scale. Melodies are written in these degrees, and
     * lift steps a degree to the next entry.
     */
    private static final int[] PENTA = {0, 2, 4, 7, 9};

    private static final String PREFS = "bp_audio";
    private static final String K_SFX = "sfx_on";
    private static final String K_BGM = "bgm_on";
    private static final String K_VIB = "vib_on";

    private final SharedPreferences prefs;
    /**
     * NOISE is the only waveform that draws from this generator, and buildSfxBank is its only
     * user, so the noise in the effect bank is identical on every run.
     */
    private final Random rnd = new Random(1592598566L);

    /**
     * Volatile because the feeder and music threads read these while public methods write them
     * from the caller's thread.
     */
    private volatile boolean sfxOn = true;
    private volatile boolean bgmOn = true;
    private volatile boolean vibOn = true;

    /**
     * Nothing clears released, and every sound path checks it before producing output.
     */
    private volatile boolean released;
    private volatile boolean suspended;

    /**
     * Filled once by buildSfxBank. They stay null if synthesis throws, and play ignores a null
     * buffer.
     */
    private short[] sOk, sErr, sBoom, sSplash, sStar, sZap, sClick, sTick;

    /**
     * Holds up to eight pending buffers. offer drops an effect instead of blocking when the feeder
     * thread falls behind.
     */
    private final LinkedBlockingQueue<short[]> sfxQueue = new LinkedBlockingQueue<>(8);
    private AudioTrack sfxTrack;
    private Thread sfxThread;

    private Vibrator vibrator;

    public AudioSfx(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Switches that were never saved default to on.
        sfxOn = prefs.getBoolean(K_SFX, true);
        bgmOn = prefs.getBoolean(K_BGM, true);
        vibOn = prefs.getBoolean(K_VIB, true);

        // A failure here is logged and leaves sfxTrack null, which turns every effect call into a
        // no-op. The game keeps running.
        try {
            buildSfxBank();
            startSfxEngine();
        } catch (Throwable t) {
            Log.w(TAG, "音效引擎初始化失败，游戏静音继续", t);
        }

        // Guarded separately, so an audio failure does not disable vibration and a vibrator
        // failure only turns buzz into a no-op.
        try {
            vibrator = obtainVibrator(app);
        } catch (Throwable t) {
            vibrator = null;
        }
    }

    // ==============================================================
    //  开关（设置面板用）
    // ==============================================================

    public boolean isSfxOn() {
        return sfxOn;
    }

    public void setSfxOn(boolean on) {
        sfxOn = on;
        prefs.edit().putBoolean(K_SFX, on).apply();
        if (!on) {
            // Drops anything still queued. A buffer the feeder thread has already taken may still
            // finish playing.
            sfxQueue.clear();
        }
    }

    public boolean isBgmOn() {
        return bgmOn;
    }

    public void setBgmOn(boolean on) {
        bgmOn = on;
        prefs.edit().putBoolean(K_BGM, on).apply();
        if (!on) {
            stopBgm();
        } else {
            // Restarts the remembered mood. With no mood set, the start thread finds no data and
            // exits.
            startBgm(bgmMood);
        }
    }

    public boolean isVibOn() {
        return vibOn;
    }

    public void setVibOn(boolean on) {
        vibOn = on;
        prefs.edit().putBoolean(K_VIB, on).apply();
        if (on) {
            // An 18 ms pulse gives immediate feedback when vibration is switched on.
            buzz(18);
        }
    }

    // ==============================================================
    //  SFX API（只把预合成缓冲丢进队列，不阻塞）
    // ==============================================================

    public void ok() {
        play(sOk);
    }

    public void err() {
        play(sErr);
    }

    public void boom() {
        play(sBoom);
    }

    public void splash() {
        play(sSplash);
    }

    public void star() {
        play(sStar);
    }

    public void zap() {
        play(sZap);
    }

    public void click() {
        play(sClick);
    }

    public void tick() {
        play(sTick);
    }

    private void play(short[] buf) {
        // Drops the effect when effects are off, paused or released, when the buffer was never
        // built, or when the engine never started. Otherwise it queues without waiting.
        if (!sfxOn || suspended || released || buf == null || sfxTrack == null) {
            return;
        }
        sfxQueue.offer(buf);
    }

    public void setBgm(int mood) {
        // Repeating the current mood is ignored. A new mood is recorded even while music is off or
        // suspended, so setBgmOn and resume can start it later.
        if (mood == bgmMood) {
            return;
        }
        bgmMood = mood;
        if (mood == BGM_NONE || !bgmOn || suspended) {
            stopBgm();
        } else {
            startBgm(mood);
        }
    }

    private volatile int bgmMood = BGM_NONE;

    /**
     * Replaced only inside synchronized blocks, so at most one music track is kept.
     */
    private AudioTrack bgmTrack;
    // 每次启动/停止递增，后台线程据此丢弃过期的启动请求
    private int bgmToken;
    /**
     * One-entry cache of the last synthesized loop and its mood, so returning to the same mood
     * skips a fresh synthesis.
     */
    private short[] bgmPcm;
    private int bgmPcmMood = BGM_NONE;

    private void startBgm(final int mood) {
        // The token is checked twice. The first check, before building, skips wasted work. The
        // second, under the lock, makes an attempt overtaken by a later start or stop discard
        // itself. Synthesis runs on a fresh thread, so the caller never waits for it.
        final int token = ++bgmToken;
        new Thread(() -> {
            try {
                // bgmData holds the monitor while it synthesizes, so stopBgm and suspend may wait
                // on it here.
                short[] pcm = bgmData(mood);
                if (pcm == null || token != bgmToken || !bgmOn || suspended || released) {
                    return;
                }
                AudioTrack t = buildStaticTrack(pcm,
                        AudioAttributes.USAGE_GAME,
                        AudioAttributes.CONTENT_TYPE_MUSIC);
                if (t == null) return;
                // Static mode needs every sample written before playback. Loop points count
                // frames, which equal samples because the track is mono.
                t.write(pcm, 0, pcm.length);
                t.setLoopPoints(0, pcm.length, -1 /* 无限循环 */);
                // Music plays slightly below the effects track, which is set to full volume.
                t.setVolume(0.85f);
                // This is the same monitor as stopBgm, bgmData and suspend. The check, the swap of
                // bgmTrack and play() happen together, so only one BGM track is ever kept and a
                // suspend either stops this start or pauses the track after it plays.
                synchronized (AudioSfx.this) {
                    if (token != bgmToken || !bgmOn || suspended || released) {
                        safeRelease(t);
                        return;
                    }
                    stopBgmLocked();
                    bgmTrack = t;
                    t.play();
                }
            } catch (Throwable th) {
                Log.w(TAG, "BGM 启动失败 mood=" + mood, th);
            }
        }, "bp-bgm").start();
    }

    private void stopBgm() {
        synchronized (this) {
            // Bumping the token under the lock invalidates any start still in flight, so a slow
            // start that finishes after a stop does not leave music playing.
            bgmToken++;
            stopBgmLocked();
        }
    }

    /**
     * The caller must hold the monitor. Each step is guarded, so a track in a bad state is still
     * released and the field is cleared.
     */
    private void stopBgmLocked() {
        AudioTrack t = bgmTrack;
        if (t == null) return;
        try {
            t.pause();
        } catch (Throwable ignored) {
        }
        try {
            t.flush();
        } catch (Throwable ignored) {
        }
        safeRelease(t);
        bgmTrack = null;
    }

    private synchronized short[] bgmData(int mood) {
        // Only one mood is cached, so alternating moods resynthesize each time. The returned array
        // is the shared cache itself.
        if (mood < BGM_MENU || mood > BGM_PUZZLE) return null;
        if (mood != bgmPcmMood || bgmPcm == null) {
            bgmPcm = synthBgm(mood);
            bgmPcmMood = mood;
        }
        return bgmPcm;
    }

    // ==============================================================
    //  suspend / resume / release
    // ==============================================================

    public void suspend() {
        // The flag is set first so the feeder thread and any music start in flight see it. Queued
        // effects are discarded rather than played late.
        suspended = true;
        sfxQueue.clear();
        AudioTrack t = sfxTrack;
        if (t != null) {
            try {
                t.pause();
            } catch (Throwable ignored) {
            }
        }
        // Pausing under the monitor orders this against startBgm's locked block. Either that block
        // sees suspended and discards its track, or it has already installed the track and this
        // pauses it.
        synchronized (this) {
            AudioTrack b = bgmTrack;
            if (b != null) {
                try {
                    b.pause();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public void resume() {
        suspended = false;
        if (sfxTrack != null && !released) {
            try {
                sfxTrack.play();
            } catch (Throwable ignored) {
            }
        }
        // A paused track resumes in place. If no track exists, for example because a start was
        // abandoned while suspended, a new one is built for the remembered mood.
        if (bgmOn && bgmMood != BGM_NONE) {
            AudioTrack b = bgmTrack;
            if (b != null) {
                try {
                    b.play();
                } catch (Throwable ignored) {
                }
            } else {
                startBgm(bgmMood);
            }
        }
    }

    public void release() {
        // Set first so the feeder loop and the music threads stop. The interrupt wakes the feeder
        // from its poll at once.
        released = true;
        sfxQueue.clear();
        Thread th = sfxThread;
        sfxThread = null;
        if (th != null) {
            th.interrupt();
        }
        // stopBgm bumps the token, so a music thread still synthesizing discards its track when it
        // reaches the locked check.
        stopBgm();
        AudioTrack t = sfxTrack;
        if (t != null) {
            try {
                t.pause();
            } catch (Throwable ignored) {
            }
            try {
                t.flush();
            } catch (Throwable ignored) {
            }
            safeRelease(t);
            sfxTrack = null;
        }
    }

    public void buzz(int ms) {
        // ms is the pulse length in milliseconds at the device's default strength. Errors from the
        // vibrator are swallowed.
        if (!vibOn || vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        try {
            vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (Throwable ignored) {
        }
    }

    private static Vibrator obtainVibrator(Context app) {
        // API 31 and later reach the vibrator through VibratorManager. Older versions use the
        // legacy service.
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager vm = (VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vm == null ? null : vm.getDefaultVibrator();
        }
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    // ==============================================================
    //  引擎内部
    // ==============================================================

    private void startSfxEngine() {
        // If the track cannot be built, no feeder thread starts and effects stay silent for the
        // run.
        AudioTrack t = buildStreamTrack();
        if (t == null) {
            Log.w(TAG, "AudioTrack 创建失败，本次运行静音");
            return;
        }
        sfxTrack = t;
        t.play();
        // The 500 ms poll timeout lets the loop notice released without any effect arriving.
        // Buffers taken while effects are off or suspended are thrown away. A blocking write paces
        // the loop to playback speed.
        sfxThread = new Thread(() -> {
            while (!released) {
                short[] buf;
                try {
                    buf = sfxQueue.poll(500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    if (buf == null || !sfxOn || suspended) {
                        continue;
                    }
                    AudioTrack tt = sfxTrack;
                    if (tt != null) {
                        tt.write(buf, 0, buf.length);
                    }
                } catch (Throwable th) {
                    // A write failure ends the feeder thread, and nothing restarts it.
                    Log.w(TAG, "SFX 写入失败", th);
                    return;
                }
            }
        }, "bp-sfx");
        sfxThread.start();
    }

    private AudioTrack buildStreamTrack() {
        try {
            int min = AudioTrack.getMinBufferSize(SR,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code on failure, which is treated as 0.
            // The buffer is at least SR bytes: 44100 bytes, or 22050 mono samples, about 0.5 s.
            int buf = Math.max(min > 0 ? min : 0, SR);
            AudioTrack t = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SR)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(buf)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            // A track that failed to initialize is released, and null is returned so the caller
            // treats it as no audio.
            if (t.getState() != AudioTrack.STATE_INITIALIZED) {
                safeRelease(t);
                return null;
            }
            t.setVolume(1f);
            return t;
        } catch (Throwable th) {
            Log.w(TAG, "创建 AudioTrack(MODE_STREAM) 失败", th);
            return null;
        }
    }

    private static AudioTrack buildStaticTrack(short[] pcm, int usage, int contentType) {
        try {
            // Buffer size is in bytes, two per sample, so the whole loop fits. A 16 s loop needs
            // 705600 × 2 = 1411200 bytes.
            AudioTrack t = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(usage)
                            .setContentType(contentType)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SR)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(pcm.length * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build();
            // A static track waits in STATE_NO_STATIC_DATA until its data is written.
            if (t.getState() == AudioTrack.STATE_UNINITIALIZED) {
                safeRelease(t);
                return null;
            }
            return t;
        } catch (Throwable th) {
            Log.w(TAG, "创建 AudioTrack(MODE_STATIC) 失败", th);
            return null;
        }
    }

    private static void safeRelease(AudioTrack t) {
        if (t == null) {
            return;
        }
        // stop and release are guarded separately, so a failing stop still lets release run.
        try {
            t.stop();
        } catch (Throwable ignored) {
        }
        try {
            t.release();
        } catch (Throwable ignored) {
        }
    }

    // ==============================================================
    //  SFX 预合成
    // ==============================================================

    private void buildSfxBank() {
        // Each effect is a buffer sized to its length, with tones mixed in by note. Tones may
        // overlap and are summed with clipping. For example, ok's second, higher tone starts 45 ms
        // in while the first is still sounding.
        short[] ok = buf(0.16);
        note(ok, 0.000, 0.090, 720, 780, 0.30, 0.004, 1.4, TRI);
        note(ok, 0.045, 0.110, 1080, 1180, 0.24, 0.004, 1.8, TRI);
        sOk = ok;

        short[] err = buf(0.26);
        note(err, 0.000, 0.220, 165, 120, 0.30, 0.008, 1.2, SOFT_SQUARE);
        note(err, 0.000, 0.200, 82, 62, 0.16, 0.010, 1.0, SINE);
        sErr = err;

        short[] boom = buf(0.28);
        note(boom, 0.000, 0.200, 160, 62, 0.34, 0.003, 1.6, SINE);
        // Zero-frequency notes use NOISE, which ignores phase, so only the envelope shapes the
        // burst.
        note(boom, 0.000, 0.100, 0, 0, 0.16, 0.002, 2.2, NOISE);
        sBoom = boom;

        short[] splash = buf(0.34);
        note(splash, 0.000, 0.280, 380, 920, 0.20, 0.020, 1.4, SINE);
        note(splash, 0.090, 0.100, 1560, 1760, 0.10, 0.003, 2.0, TRI);
        sSplash = splash;

        // Four rising tones, 85 ms apart and each with a quieter sine an octave up. The last
        // starts at 255 ms and ends at 655 ms, inside the 720 ms buffer. A soft noise tail follows
        // at 340 ms.
        short[] star = buf(0.72);
        double[] arp = {523.25, 659.25, 783.99, 1046.50};
        for (int i = 0; i < arp.length; i++) {
            double f = arp[i];
            note(star, i * 0.085, 0.400, f, f, 0.22, 0.004, 2.0, TRI);
            note(star, i * 0.085, 0.220, f * 2, f * 2, 0.06, 0.004, 2.6, SINE);
        }
        note(star, 0.340, 0.300, 0, 0, 0.05, 0.010, 2.0, NOISE);
        sStar = star;

        short[] zap = buf(0.24);
        note(zap, 0.000, 0.030, 0, 0, 0.30, 0.001, 1.5, NOISE);
        note(zap, 0.005, 0.200, 1800, 240, 0.24, 0.002, 1.3, SOFT_SQUARE);
        sZap = zap;

        short[] click = buf(0.08);
        note(click, 0.000, 0.014, 0, 0, 0.22, 0.001, 2.4, NOISE);
        note(click, 0.002, 0.050, 1400, 780, 0.16, 0.001, 2.0, TRI);
        sClick = click;

        short[] tick = buf(0.06);
        note(tick, 0.000, 0.045, 1500, 1500, 0.12, 0.001, 2.4, SINE);
        sTick = tick;
    }

    private static short[] buf(double sec) {
        // Rounds to the nearest sample and never returns an empty array. For example, 0.08 s
        // becomes 3528 samples.
        return new short[Math.max(1, (int) Math.round(sec * SR))];
    }

    // 在 out 上叠加一个音：频率从 f0 指数滑到 f1，带起音与衰减包络
    private void note(short[] out, double startSec, double durSec,
                      double f0, double f1, double amp, double attackSec,
                      double decayPow, int wave) {
        int start = (int) Math.round(startSec * SR);
        int n = (int) Math.round(durSec * SR);
        double phase = 0;
        for (int i = 0; i < n; i++) {
            int idx = start + i;
            // The loop stops at the buffer end and skips negative indexes, so a note overhanging
            // either side is clipped without error.
            if (idx >= out.length) {
                break;
            }
            if (idx < 0) {
                continue;
            }
            // t runs from 0 to 1 across the note, and the glide is geometric. 720→780 Hz gives 720
            // × (780/720)^0.5 ≈ 749.4 Hz halfway through.
            double t = (n <= 1) ? 0 : i / (double) (n - 1);
            double freq = (f0 <= 0) ? 0 : f0 * Math.pow(f1 / f0, t);
            // Phase accumulates in cycles, so a changing frequency bends pitch without jumps. A
            // zero frequency holds the phase at 0.
            phase += freq / SR;
            // A linear rise over attackSec (floored at 0.1 ms to avoid dividing by zero), times (1
            // − t)^decayPow, which reaches 0 on the last sample. A 0.004 s attack rises over about
            // 176 samples.
            double env = Math.min(1.0, (i / (double) SR) / Math.max(1e-4, attackSec))
                    * Math.pow(1.0 - t, decayPow);
            double s = sample(phase, wave) * env * amp;
            int v = (int) Math.round(s * 32767.0);
            // Summing in int and then clamping to 16 bits makes overlapping tones saturate instead
            // of wrapping around.
            int mix = out[idx] + v;
            out[idx] = (short) Math.max(-32768, Math.min(32767, mix));
        }
    }

    private double sample(double p, int wave) {
        double ph = p - Math.floor(p);
        switch (wave) {
            case TRI:
                // asin of sin forms a triangle, and 2/π maps its ±π/2 peaks to ±1.
                return Math.asin(Math.sin(ph * 2 * Math.PI)) * (2 / Math.PI);
            case SOFT_SQUARE:
                // tanh of a boosted sine rounds off a square wave, with peaks near 0.85 ×
                // tanh(2.6) ≈ 0.84.
                return Math.tanh(Math.sin(ph * 2 * Math.PI) * 2.6) * 0.85;
            case NOISE:
                return rnd.nextDouble() * 2.0 - 1.0;
            case SINE:
            default:
                // A sine plus a 0.22 second harmonic. Dividing by 1.22 keeps the sum within ±1.
                return (Math.sin(2 * Math.PI * ph) + 0.22 * Math.sin(4 * Math.PI * ph)) / 1.22;
        }
    }

    // ==============================================================
    //  BGM 合成 —— 程序化 16 秒循环
    // ==============================================================

    // 把落在五声音阶上的半音数上移到音阶中的下一个音
    private static int lift(int semis) {
        // Callers pass only non-negative degrees. The last scale step wraps to the next octave's
        // root: 4 → 7, 9 → 12 and 14 → 16. Steps outside PENTA return unchanged.
        int octave = semis / 12;
        int step = semis % 12;
        for (int i = 0; i < PENTA.length; i++) {
            if (PENTA[i] == step) {
                step = (i == PENTA.length - 1) ? 12 : PENTA[i + 1];
                break;
            }
        }
        return octave * 12 + step;
    }

    private short[] synthBgm(int mood) {
        short[] out = buf(LOOP);

        double root;
        double padAmp; // 铺底音量
        double maxNoteSec; // 单音最长时值
        double noteStepSec; // 音符间隔
        double amp; // 旋律音量

        int wave;

        int[] melody;
        // Each mood sets its own settings, and -1 in a melody is a rest. Unknown ids take the menu
        // settings.
        switch (mood) {
            case BGM_MEMORY:
                root = 261.63;
                padAmp = 0.072;
                maxNoteSec = 0.90;
                noteStepSec = 0.3333;
                amp = 0.1;
                wave = TRI;
                melody = new int[]{
                        0, 2, 4, 2, 7, 4, 2, 0,
                        4, 7, 9, 7, 4, 2, 0, -1,
                        2, 4, 7, 4, 2, 0, -1, 4
                };
                break;
            case BGM_LIGHTNING:
                root = 293.66;
                padAmp = 0.066;
                maxNoteSec = 0.42;
                noteStepSec = 0.25;
                amp = 0.074;
                wave = SOFT_SQUARE;
                melody = new int[]{
                        0, 4, 2, 7, 4, 0, 9, 4,
                        2, 7, 4, 2, 0, 4, 7, 9,
                        7, 4, 2, 0, 4, 7, 2, 4,
                        0, -1, 4, -1, 7, 4, 2, 0
                };
                break;
            case BGM_PUZZLE:
                root = 196.0;
                padAmp = 0.08;
                maxNoteSec = 2.2;
                noteStepSec = 0.80;
                amp = 0.112;
                wave = SINE;
                melody = new int[]{
                        0, 2, 4, 2, 7, 4, 2, 0, 4, 2
                };
                break;
            case BGM_MENU:
            default:
                root = 220.0;
                padAmp = 0.072;
                maxNoteSec = 1.6;
                noteStepSec = 0.50;
                amp = 0.094;
                wave = TRI;
                melody = new int[]{
                        0, 2, 4, -1, 7, 4, 2, -1,
                        0, 4, 7, 9, 7, 4, 2, -1
                };
                break;
        }

        // The low pad sits an octave below the root with a fifth (×1.5) above it. The second pad
        // sits at the root, quieter, with two swells per loop.
        double padLow = root / 2.0;
        pad(out, padLow, padLow * 1.5, padAmp, 1.0);
        pad(out, root, root * 1.5, padAmp * 0.55, 2.0);

        int n = melody.length;
        // Enough passes to cover the loop. The menu melody runs 16 × 0.5 s = 8 s, so it plays 2
        // passes. Memory runs 24 × 0.3333 = 7.9992 s, so ceil gives 3, but its third pass starts
        // at 15.998 s and the check below drops it.
        int loops = Math.max(1, (int) Math.ceil(LOOP / (n * noteStepSec)));
        for (int r = 0; r < loops; r++) {
            for (int i = 0; i < n; i++) {
                int deg = melody[i];
                if (deg < 0) {
                    continue;
                }
                double t = (r * n + i) * noteStepSec;
                // Notes starting in the last 50 ms are dropped, so none begins just before the
                // loop point.
                if (t >= LOOP - 0.05) {
                    continue;
                }
                int d = deg;
                // Odd passes go through lift, so the repeat varies the melody.
                if ((r & 1) == 1) {
                    d = lift(d);
                }
                // Degree to pitch in equal temperament: with a 220 Hz root, degree 7 gives 220 ×
                // 2^(7/12) ≈ 329.6 Hz.
                double f = root * Math.pow(2.0, d / 12.0);
                // Notes are cut to the time left. A menu note at 15.0 s lasts min(1.6, 1.0) = 1.0
                // s.
                double dur = Math.min(maxNoteSec, LOOP - t);
                note(out, t, dur * 0.98, f, f, amp, 0.030, 1.7, wave);
                note(out, t, dur * 0.55, f * 2, f * 2, amp * 0.22, 0.020, 2.4, SINE);
            }
        }

        // About 353 samples of fade at each end soften the seam where the loop restarts.
        fade(out, 0.008);
        return out;
    }

    private void pad(short[] out, double f0, double f1, double amp, double cycles) {
        // Rounding to multiples of 1/16 Hz gives each sine whole cycles per loop, so it joins
        // without a click. For example, 130.815 Hz becomes 2093/16 = 130.8125 Hz.
        double a0 = Math.round(f0 * LOOP) / LOOP;
        double a1 = Math.round(f1 * LOOP) / LOOP;
        int n = out.length;
        for (int i = 0; i < n; i++) {
            double t = i / (double) SR;
            // A raised-cosine swell repeated cycles times per loop. Gain goes from 0.30 at the
            // loop start to 1.0 at each peak, and whole-number cycles keep it continuous at the
            // seam.
            double win = 0.5 - 0.5 * Math.cos(2 * Math.PI * cycles * t / LOOP);
            double s = 0.65 * Math.sin(2 * Math.PI * a0 * t) + 0.35 * Math.sin(2 * Math.PI * a1 * t);
            double v = s * amp * (0.30 + 0.70 * win);
            int vi = (int) Math.round(v * 32767.0);
            out[i] = (short) Math.max(-32768, Math.min(32767, out[i] + vi));
        }
    }

    private static void fade(short[] out, double sec) {
        // Capped at half the buffer so the two ramps never overlap. Sample i from each end is
        // scaled by i/n, so the first and last samples become 0.
        int n = Math.min(out.length / 2, (int) Math.round(sec * SR));
        for (int i = 0; i < n; i++) {
            double g = i / (double) n;
            out[i] = (short) Math.round(out[i] * g);
            out[out.length - 1 - i] = (short) Math.round(out[out.length - 1 - i] * g);
        }
    }
}
