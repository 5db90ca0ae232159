/*
 * Lays out pulsing circles centred behind a RelativeLayout's children. init reads XML attributes,
 * adds rippleCount circle views centred in the layout, and gives each three endlessly repeating
 * animators (scale X, scale Y, fade out) with start delays spaced evenly across one duration.
 * startRipple and stopRipple start and end the shared AnimatorSet, guarded by the animating flag.
 * setRippleColor tears the circles down and runs init again with a new colour resource.
 * RippleCircle draws with the outer class's paint and strokeWidth, so it depends on init having
 * run.
 */
package io.left.idatashare.app.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import io.left.idatashare.R;

import java.util.ArrayList;

public class RippleBackground extends RelativeLayout {

    /**
     * Context and attributes are kept so setRippleColor can run init again; they stay null after
     * the one-argument constructor or in edit mode, and then setRippleColor does nothing.
     */
    private Context context;
    private AttributeSet attributes;

    private float rippleRadius;
    private float strokeWidth;
    private int rippleColor;
    private int rippleCount;
    private int rippleStyle;
    private int rippleDuration;
    private int rippleDelay;
    private float scale;
    private Paint paint;
    private LayoutParams layoutParams;
    private AnimatorSet animatorSet;
    private ArrayList<RippleBackground.RippleCircle> ripples = new ArrayList<>();
    private ArrayList<Animator> animators;
    /**
     * 0 means no colour chosen, so init falls back to the light ripple colour; setRippleColor
     * stores its argument here before re-running init.
     */
    private int rippleColorRes = 0;

    private boolean animating = false;

    /**
     * This constructor skips init, so no circles, paint or animators are created.
     */
    public RippleBackground(Context context){
        super(context);
    }

    public RippleBackground(Context context, AttributeSet attrs){
        super(context,attrs);
        rippleColorRes = 0;
        init(context, attrs);
    }

    public RippleBackground(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        rippleColorRes = 0;
        init(context,attrs);
    }
    
    private void init(final Context context, final AttributeSet attributes){
        // In the layout editor all setup is skipped.
        if(!isInEditMode()) {
            if (attributes == null) {
                throw new IllegalArgumentException("Attributes should be provided to this view,");
            }
            this.context = context;
            this.attributes = attributes;

            TypedArray a = context.obtainStyledAttributes(attributes, R.styleable.RippleBackground);
            // A colour already stored by setRippleColor is kept; the default applies only while
            // this is 0.
            if(rippleColorRes == 0) {
                rippleColorRes = R.color.light_ripple_color;
            }
            // A colour given as rb_color in the layout XML takes precedence over rippleColorRes,
            // including one passed to setRippleColor.
            rippleColor = a.getColor(R.styleable.RippleBackground_rb_color, getResources().getColor(rippleColorRes));
            strokeWidth = a.getDimension(R.styleable.RippleBackground_rb_strokeWidth, getResources().getDimension(R.dimen.rippleStrokeWidth));
            rippleRadius = a.getDimension(R.styleable.RippleBackground_rb_radius, getResources().getDimension(R.dimen.rippleRadius));
            rippleDuration = a.getInt(R.styleable.RippleBackground_rb_duration, 10000);
            rippleCount = a.getInt(R.styleable.RippleBackground_rb_rippleAmount, 4);
            scale = a.getFloat(R.styleable.RippleBackground_rb_scale, 8.0f);
            rippleStyle = a.getInt(R.styleable.RippleBackground_rb_style, 1);

            a.recycle();
            // Spacing between circle starts: the defaults 10000 / 4 give 2500 ms, so circles start
            // at 0, 2500, 5000 and 7500 ms; a count of 0 makes this integer division throw
            // ArithmeticException.
            rippleDelay = rippleDuration / rippleCount;

            paint = new Paint();
            paint.setAntiAlias(true);

            // Style 1 fills the circle and zeroes the stroke so it plays no part in sizing or
            // drawing; any other value draws an outline of strokeWidth.
            if (rippleStyle == 1) {
                strokeWidth = 0;
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }

            paint.setColor(rippleColor);

            // Each circle view is a square of twice radius plus stroke: with radius 64 and stroke
            // 4 in outline mode it is 136 px wide.
            layoutParams = new LayoutParams(
                    (int) (2*(rippleRadius+strokeWidth)),
                    (int) (2*(rippleRadius+strokeWidth)));
            layoutParams.addRule(CENTER_IN_PARENT, TRUE);

            animatorSet = new AnimatorSet();
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

            animators = new ArrayList<>();

            for (int i = 0; i < rippleCount; i++) {
                final RippleBackground.RippleCircle rippleView = new RippleBackground.RippleCircle(getContext());
                addView(rippleView, layoutParams);
                ripples.add(rippleView);
                // Each circle grows from 1 to scale (default 8) while its alpha falls from 1 to 0
                // over rippleDuration, then restarts.
                final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleX", 1.0f, scale);
                scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
                // Circle i waits i times rippleDelay before its first cycle; X, Y and alpha use
                // the same delay so they stay in step.
                scaleXAnimator.setStartDelay(i * rippleDelay);
                scaleXAnimator.setDuration(rippleDuration);
                animators.add(scaleXAnimator);
                final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleY", 1.0f, scale);
                scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
                scaleYAnimator.setStartDelay(i * rippleDelay);
                scaleYAnimator.setDuration(rippleDuration);
                animators.add(scaleYAnimator);
                final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rippleView, "Alpha", 1.0f, 0f);
                alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
                alphaAnimator.setStartDelay(i * rippleDelay);
                alphaAnimator.setDuration(rippleDuration);
                animators.add(alphaAnimator);
            }

            // All animators start together; only their individual start delays produce the
            // stagger.
            animatorSet.playTogether(animators);
        }
    }

    public final void startRipple() {
        if (!animating) {
            for (final RippleBackground.RippleCircle ripple : ripples) {
                // Circles are created invisible and become visible only when the ripple starts.
                ripple.setVisibility(View.VISIBLE);
            }

            animatorSet.start();
            animating = true;
        }
    }

    public final void stopRipple() {
        if(animating) {
            // end() moves the animators to their end values rather than leaving them mid-cycle.
            animatorSet.end();
            animating = false;
        }
    }

    public void setRippleColor(int colorRes) {
        if(context != null && attributes != null) {
            // The value is used as a colour resource id, not a colour; init then rebuilds the
            // paint and animators with it, in place of the old circles, and a running ripple
            // goes on with the new ones.
            boolean wasAnimating = animating;
            // Ending the old set also clears animating, so the startRipple call below is not
            // skipped by its guard.
            stopRipple();
            for (final RippleBackground.RippleCircle ripple : ripples) {
                removeView(ripple);
            }
            // Clearing the list lets init's loop add only the new circles, which later start and
            // stop calls then act on.
            ripples.clear();
            rippleColorRes = colorRes;
            init(context, attributes);
            if (wasAnimating) {
                startRipple();
            }
        }
    }

    private final class RippleCircle extends View {

        public RippleCircle(Context context) {
            super(context);
            setVisibility(View.INVISIBLE);
        }

        @Override
        protected final void onDraw(Canvas canvas) {

            // Half the smaller side; the layout params make the view square, so this is its full
            // radius.
            final int radius = Math.min(getWidth(), getHeight()) / 2;

            // The circle is drawn strokeWidth inside the edge so an outline stroke, centred on the
            // path, stays within the view: a 136 px view with stroke 4 draws at radius 64.
            canvas.drawCircle(radius, radius, (radius - strokeWidth), paint);

        }

    }

}
