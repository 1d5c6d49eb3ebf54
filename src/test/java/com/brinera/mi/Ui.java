package com.brinera.mi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: runs MainActivity as the app joins it and touches GameView at design coordinates. */
final class Ui {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final GameView view;

    private Ui() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = (GameView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Starts the app and runs the main looper until the boot page has handed over to the menu. */
    static Ui start() {
        Ui ui = new Ui();
        for (int i = 0; i < 60 && ui.screen() == GameView.S_BOOT; i++) ui.idle(100);
        return ui;
    }

    void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    int screen() { return (Integer) get(view, "screen"); }

    float scale() { return (Float) get(view, "uiScale"); }

    /** A tap (down + up) at design coordinates. */
    void tap(float x, float y) { touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y); idle(100); }

    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x * scale(), (y + (Integer) get(view, "cutTop")) * scale(), 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Centre of board cell i of an n×n board, in design coordinates. */
    float[] cell(int i, int n) {
        int cs = at("boardW") / n;
        return new float[]{at("boardLeft") + (i % n) * cs + cs / 2f, at("boardTop") + (i / n) * cs + cs / 2f};
    }

    /** A private int layout helper of the view, called with no argument or one int. */
    int at(String name, int... arg) {
        try {
            Method m = arg.length == 0 ? GameView.class.getDeclaredMethod(name) : GameView.class.getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            return (Integer) (arg.length == 0 ? m.invoke(view) : m.invoke(view, arg[0]));
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** Calls a private no-argument method of the view (its layout helpers). */
    static Object call(Object o, String name) {
        try {
            Method m = o.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(o);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** Reads a field; o is the instance, or the Class for a static field. */
    static Object get(Object o, String name) {
        try {
            Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** Sets a field; o is the instance, or the Class for a static field. */
    static void set(Object o, String name, Object value) {
        try {
            Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }
}
