// Stand-in for the view animation helper library (not served by any registry): chains rotation, fades and slide-ins into one AnimatorSet on the view.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects animations for one view and plays them together on start(). Slides move the view in
 * from the named side (from its own width/height away) while fading it in.
 */
public final class ViewAnimator {
    /**
     * When duration() is never called the set runs for 300 ms, unlike the library, whose own
     * default is 3000 ms.
     */
    private static final long DEFAULT_DURATION = 300L;

    private interface Step {
        void addTo(List<Animator> animators, View view);
    }

    private final View view;
    private final List<Step> steps = new ArrayList<>();
    private long duration = DEFAULT_DURATION;

    private ViewAnimator(View view) {
        this.view = view;
    }

    public static ViewAnimator animate(View view) {
        return new ViewAnimator(view);
    }

    /** Rotates from the current angle to the given one, in degrees. */
    public ViewAnimator rotation(float degrees) {
        steps.add((list, v) -> list.add(ObjectAnimator.ofFloat(v, View.ROTATION, degrees)));
        return this;
    }

    public ViewAnimator fadeIn() {
        steps.add((list, v) -> list.add(ObjectAnimator.ofFloat(v, View.ALPHA, 0f, 1f)));
        return this;
    }

    public ViewAnimator fadeOut() {
        steps.add((list, v) -> list.add(ObjectAnimator.ofFloat(v, View.ALPHA, 1f, 0f)));
        return this;
    }

    /** Slides in from below. */
    public ViewAnimator slideBottom() {
        steps.add((list, v) -> slide(list, v, View.TRANSLATION_Y, height(v)));
        return this;
    }

    /** Slides in from above. */
    public ViewAnimator slideTop() {
        steps.add((list, v) -> slide(list, v, View.TRANSLATION_Y, -height(v)));
        return this;
    }

    /** Slides in from the left. */
    public ViewAnimator slideLeft() {
        steps.add((list, v) -> slide(list, v, View.TRANSLATION_X, -width(v)));
        return this;
    }

    /** Slides in from the right. */
    public ViewAnimator slideRight() {
        steps.add((list, v) -> slide(list, v, View.TRANSLATION_X, width(v)));
        return this;
    }

    /** Length of the whole animation in milliseconds. */
    public ViewAnimator duration(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("duration must not be negative: " + millis);
        }
        this.duration = millis;
        return this;
    }

    /** Builds and starts the animations; returns the running set. */
    public AnimatorSet start() {
        List<Animator> animators = new ArrayList<>();
        for (Step step : steps) {
            step.addTo(animators, view);
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(duration);
        set.start();
        return set;
    }

    private static void slide(List<Animator> list, View v,
            android.util.Property<View, Float> property, float from) {
        list.add(ObjectAnimator.ofFloat(v, property, from, 0f));
        list.add(ObjectAnimator.ofFloat(v, View.ALPHA, 0f, 1f));
    }

    // A view that has not been laid out yet has no size; the screen size stands in for it.
    private static float width(View v) {
        int w = v.getWidth();
        return w > 0 ? w : v.getResources().getDisplayMetrics().widthPixels;
    }

    private static float height(View v) {
        int h = v.getHeight();
        return h > 0 ? h : v.getResources().getDisplayMetrics().heightPixels;
    }
}
