package it.brinotor.map;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;

import it.brinotor.common.Utils;
import it.brinotor.flurry.FlurryStrings;
import it.brinotor.resources.R;

import java.lang.reflect.Method;

/**
 * A {@link FrameLayout} showing a quick-info sight (a cross with a centre area and a "?" button).
 * <p/>
 * Touch events have to be forwarded to {@link #onTouch(MotionEvent)}: the sight fades in after a short press and
 * fades out some time after the release (see {@code mStartFadeInRunnable} and {@code mStartFadeOutRunnable}).
 * <p>
 * A click on the centre or on the button while the sight is visible is forwarded to the listener installed with
 * {@link #setOnClickListener(android.view.View.OnClickListener)}.
 */
public class SightOverlay extends FrameLayout
{
    // Consts

    /**
     * Duration, in milliseconds, of the fade-in animation.
     */
    private static final long FADE_IN_TIME = 150;

    /**
     * Just a delay, in milliseconds, to wait before showing the {@link it.brinotor.map.SightOverlay}, if SIGHT_ON_FINGER mode is set,
     * the {@link it.brinotor.map.SightOverlay} will be placed in the position where the event has occurred.
     */
    private static final long FADE_IN_DELAY = 350;

    /**
     * Duration, in milliseconds, of the fade-out animation.
     */
    private static final long FADE_OUT_TIME = 250;

    /**
     * Delay, in milliseconds, after a release before the fade-out {@link android.view.animation.Animation} starts.
     */
    private static final long FADE_OUT_DELAY = 1750;

    public static final boolean TAP_ON_CENTER = true;

    /**
     * Log tag.
     */
    private static final String TAG = SightOverlay.class.getSimpleName();

    /**
     * When {@link #mAnimationState} is set to this value, {@link it.brinotor.map.SightOverlay} is visible to the user.
     */
    private static final int IS_VISIBLE = 1;

    /**
     * When {@link #mAnimationState} is set to this value, {@link it.brinotor.map.SightOverlay} is <u>NOT</u> visible to the user.
     */
    private static final int IS_INVISIBLE = 0;

    /**
     * Defines policy's mode of the sight.
     */
    public enum SightMode
    {
        /**
         * Sight is placed in center.
         */
        SIGHT_ON_CENTER,

        /**
         * Sight is placed in position specified by touch.
         */
        SIGHT_ON_FINGER
    };

    // Members

    private View mCenter;

    /**
     * Root of the inflated layout. It carries the fade animations and, in SIGHT_ON_FINGER, the
     * translation.
     */
    private View mSight;

    private AlphaAnimation mFadeOutAnimation;

    private AlphaAnimation mFadeInAnimation;

    /**
     * Either IS_VISIBLE or IS_INVISIBLE. Only setVisible() and setInvisible() change it.
     */
    private int mAnimationState;

    private Handler mHandler;

    private Button mButton;

    private OnClickListener mOnClickListener;

    /**
     * Cross of the sight; its size bounds the translation of the sight.
     */
    private SightView mCross;

    /**
     * Coordinates of the last press in the map, which lies under this view. In SIGHT_ON_FINGER,
     * onLayout centres the sight here.
     */
    private int mTouchX = 0;

    private int mTouchY = 0;

    /**
     * Press position taken while the sight is visible; -1 means none. ACTION_UP uses it only when
     * both values are above 0.
     */
    private int mTempTouchX = -1;

    private int mTempTouchY = -1;

    /**
     * True if moving the finger has to cancel the pending fades.
     */
    private boolean hasToHaveActionMoveLikeTablet;

    /**
     * Placement mode of the sight.
     */
    private SightMode mSightMode;

    /**
     * Looked up on the runtime class. Null where the platform lacks it, which turns the
     * compatibleSetTranslation methods into no-ops.
     */
    private Method setTranslationX;

    private Method setTranslationY;

    /**
     * Updates the visibility of the sight when a fade animation ends.
     */
    private final Animation.AnimationListener mAnimationListener = new Animation.AnimationListener()
    {
        public void onAnimationStart(Animation animation)
        {

        }

        public void onAnimationRepeat(Animation animation)
        {

        }

        public void onAnimationEnd(Animation animation)
        {
            // Fade-in ending keeps the sight visible. Fade-out ending hides it and disables its
            // clicks.
            if (animation == mFadeInAnimation)
                setVisible();
            else if (animation == mFadeOutAnimation)
                setInvisible();
        }
    };

    /**
     * Method allowing to set the translation X of an object.
     */
    private Method mSetTranslationXMethod;

    /**
     * Method allowing to set the translation Y of an object.
     */
    private Method mSetTranslationYMethod;

    private final Runnable mStartFadeOutRunnable = new Runnable()
    {
        public void run()
        {
            // A fade-out posted for a sight that never appeared does nothing.
            if (mAnimationState == IS_INVISIBLE)
                return;

            mSight.startAnimation(mFadeOutAnimation);
        }
    };

    private final Runnable mStartFadeInRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The sight is made visible before the animation starts, because an INVISIBLE view is
            // not drawn and the fade would not show. It also accepts clicks from the first frame.
            mButton.setPressed(false);
            setVisible();
            mSight.startAnimation(mFadeInAnimation);
            FlurryAgent.logEvent("CrossHair - CrossHair shown");
        }
    };

    /**
     * Assigned to both {@link #mCenter} and {@link #mButton}: while the sight is visible, forwards the click to
     * {@link #mOnClickListener} and then hides the sight.
     */
    private final OnClickListener mInternalClickListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            // Clicks are ignored while the sight is hidden.
            if (mAnimationState != IS_VISIBLE) 
                return;

            if (mOnClickListener != null)
                mOnClickListener.onClick(SightOverlay.this);

            if (v.equals(mCenter))
            {
                FlurryAgent.logEvent("CrossHair - center pressed instead of ?");
                FlurryAgent.logEvent(FlurryStrings.FLURRY_CROSSHAIR_QUICKINFO);
            }
            else if (v.equals(mButton))
                FlurryAgent.logEvent("Quick Info - ? button pressed");

            // Every accepted click hides the sight immediately.
            reset();
        }
    };

    // Methods

    public SightOverlay(final Context context)
    {
        super(context);
        initReflection();
        init(context);
    }

    public SightOverlay(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        initReflection();
        init(context);
    }

    public SightOverlay(final Context context, final AttributeSet attrs, final int def)
    {
        super(context, attrs, def);
        initReflection();
        init(context);
    }

    private void initReflection()
    {
        Class<? extends View> clazz = getClass();
        try
        {
            setTranslationX = clazz.getMethod("setTranslationX", float.class);
            setTranslationY = clazz.getMethod("setTranslationY", float.class);
        }
        catch (Exception e)
        {
            setTranslationX = null;
            setTranslationY = null;
        }
    }

    /**
     * Initialize a {@link it.brinotor.map.SightOverlay} object.
     *
     * @param context
     */
    private void init(final Context context)
    {
        mSight = LayoutInflater.from(context).inflate(R.layout.quickinfo_sight, null);
        mSight.setVisibility(View.INVISIBLE);
        addView(mSight);

        mButton = (Button) mSight.findViewById(R.id.quickInfoButton);
        mButton.setOnClickListener(mInternalClickListener);

        mCenter = mSight.findViewById(R.id.quickInfoCenter);
        mCenter.setOnClickListener(mInternalClickListener);
        mCross = (SightView) mSight.findViewById(R.id.quickInfoCross);

        mHandler = new Handler();
        // Fill-after keeps the end alpha after each fade, so the sight does not flash back to full
        // opacity before setInvisible() runs.
        mFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        mFadeInAnimation.setFillAfter(true);
        mFadeInAnimation.setDuration(FADE_IN_TIME);
        mFadeInAnimation.setAnimationListener(mAnimationListener);
        mFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        mFadeOutAnimation.setFillAfter(true);
        mFadeOutAnimation.setDuration(FADE_OUT_TIME);
        mFadeOutAnimation.setAnimationListener(mAnimationListener);

        // Starts hidden and not clickable.
        setInvisible();

        mOnClickListener = null;

        try
        {
            mSetTranslationXMethod = View.class.getMethod("setTranslationX", new Class[] { float.class });
            mSetTranslationYMethod = View.class.getMethod("setTranslationY", new Class[] { float.class });
        }
        catch (final NoSuchMethodException e)
        {
            mSetTranslationXMethod = null;
            mSetTranslationYMethod = null;
        }

        mSightMode = setSightMode(context);
    }

    /**
     * Get the info (actually if the device is a tablet) in order to configure the Sight.
     *
     * @param context in order to extract info about resources.
     * @return the {@link SightMode} configured.
     */
    private SightMode setSightMode(final Context context)
    {
        SightMode returnedValue;
        final boolean isTablet = getContext().getResources().getBoolean(R.bool.isTablet);

        // Tablets other than the Nexus 7 place the sight under the finger; every other device
        // centres it.
        if (isTablet && !Utils.isNexus7(context))
        {
            setActionMoveIfTablet(true);
            returnedValue = SightMode.SIGHT_ON_FINGER;
        }
        else
        {
            setActionMoveIfTablet(false);
            returnedValue = SightMode.SIGHT_ON_CENTER;
        }

        return returnedValue;
    }

    private void setActionMoveIfTablet(final boolean hasToMove)
    {
        hasToHaveActionMoveLikeTablet = true;
        hasToHaveActionMoveLikeTablet &= hasToMove;
    }

    /**
     * Returns the current sight configuration.
     *
     * @return the {@link #mSightMode} mode associated to the {@link it.brinotor.map.SightOverlay}.
     */
    public SightMode getSightMode()
    {
        return mSightMode;
    }

    @Override
    public void setOnClickListener(OnClickListener l)
    {
        mOnClickListener = l;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        reset();
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
    {
        // The sight is laid out over the whole frame and then shifted by translation.
        mSight.layout(l, t, r, b);

        switch (mSightMode)
        {
        case SIGHT_ON_FINGER:
            int sightW = getWidth();
            int sightH = getHeight();
            // Offset of the touch from the centre. For a 1280x800 view touched at (900,300), this
            // gives tX = 260 and tY = -100.
            float tX = mTouchX - sightW / 2;
            float tY = mTouchY - sightH / 2;

            // The context must be an Activity whose layout contains searchButton.
            View uiButton = ((Activity) getContext()).findViewById(R.id.searchButton);
            final int latPadding = uiButton.getLeft() + mButton.getWidth();
            Resources rhs = getResources();
            final int topPadding = rhs.getDimensionPixelSize(R.dimen.crosshair_topbottom_padding);

            // Example: with sightW 1280, a cross 200 wide and latPadding 100, maxTx = (1280-200)/2
            // - 100 = 440, so a tX of 260 is kept.
            final float maxTx = ((sightW - mCross.getWidth()) / 2) - latPadding;
            final float maxTy = ((sightH - mCross.getHeight()) / 2) - topPadding;

            // Clamps the offset so the cross stays within the lateral and top/bottom margins.
            if ((Math.abs(tX) > maxTx))
                tX = tX > 0.0f ? maxTx : -maxTx;
            if (Math.abs(tY) > maxTy)
                tY = tY > 0.0f ? maxTy : -maxTy;

            compatibleSetTranslationX(mSight, tX);
            compatibleSetTranslationY(mSight, tY);
            break;

        default: // SIGHT_ON_CENTER: nothing to do.
            break;
        }
    }

    /**
     * Any failure of the reflective call is ignored, leaving the translation unchanged.
     */
    private void compatibleSetTranslationY(final View sight, final float tY)
    {
        if (setTranslationY != null)
            try
            {
                setTranslationY.invoke(mSight, tY);
            }
            catch (Exception e)
            {
            }
    }

    private void compatibleSetTranslationX(final View sight, final float tX)
    {
        if (setTranslationX != null)
            try
            {
                setTranslationX.invoke(mSight, tX);
            }
            catch (Exception e)
            {
            }
    }

    /**
     * On the first failure both methods are cleared, so later calls do nothing.
     */
    private void setSightTranslation(float tx, float ty)
    {
        if ((mSetTranslationXMethod != null) && (mSetTranslationYMethod != null))
        {
            try
            {
                mSetTranslationXMethod.invoke(mSight, Float.valueOf(tx));
                mSetTranslationYMethod.invoke(mSight, Float.valueOf(ty));
            }
            catch (Exception e)
            {
                mSetTranslationXMethod = null;
                mSetTranslationYMethod = null;
            }
        }
    }

    /**
     * Has to receive every touch of the gesture. The sight's state changes only through these
     * calls.
     */
    public boolean onTouch(MotionEvent event)
    {
        Log.d(TAG, "onTouch()");

        int action = event.getAction();
        final int newTouchX = (int) event.getX();
        final int newTouchY = (int) event.getY();
        switch (action)
        {
        case MotionEvent.ACTION_DOWN:
            mTouchX = newTouchX;
            mTouchY = newTouchY;

            // Pressing on a visible sight stops its fade and cancels pending fades. The press
            // point is kept so the release can move the sight there.
            switch (mAnimationState)
            {
            case IS_VISIBLE: // is visible
                mFadeOutAnimation.reset();
                mSight.clearAnimation();

                mHandler.removeCallbacks(mStartFadeOutRunnable);
                mHandler.removeCallbacks(mStartFadeInRunnable);
                mTempTouchX = newTouchX;
                mTempTouchY = newTouchY;
                break;
            case IS_INVISIBLE: // is invisible
                if (mSightMode == SightMode.SIGHT_ON_FINGER)
                {
                    // Re-lays out so the sight is already at the new touch when the fade-in
                    // starts.
                    requestLayout();
                }
                mHandler.removeCallbacks(mStartFadeOutRunnable);
                mHandler.removeCallbacks(mStartFadeInRunnable);
                // The sight appears 350 ms after the press. ACTION_UP does not cancel this, so a
                // short tap still shows it.
                mHandler.postDelayed(mStartFadeInRunnable, FADE_IN_DELAY);
                break;

            default:
                break;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (hasToHaveActionMoveLikeTablet)
            {
                switch (mAnimationState)
                {
                case IS_INVISIBLE:
                case IS_VISIBLE:
                    // A move of more than 6 px on either axis cancels the pending fades and drops
                    // the stored press point.
                    final int movePixels = 6;
                    if ((Math.abs(newTouchX - mTouchX) > movePixels) || (Math.abs(newTouchY - mTouchY) > movePixels))
                    {
                        mHandler.removeCallbacks(mStartFadeInRunnable);
                        mHandler.removeCallbacks(mStartFadeOutRunnable);

                        mTempTouchX = -1;
                        mTempTouchY = -1;
                    }

                    break;
                default:
                    break;
                }
            }

            break;
        case MotionEvent.ACTION_CANCEL:
            reset();
            break;
        case MotionEvent.ACTION_UP:
            switch (mAnimationState)
            {
            case IS_VISIBLE: // is visible
                // Move the sight to the position of the last press, if any
                if ((mTempTouchX > 0) && (mTempTouchY > 0))
                {
                    mTouchX = mTempTouchX;
                    mTouchY = mTempTouchY;
                    mTempTouchX = -1;
                    mTempTouchY = -1;
                    if (mSightMode == SightMode.SIGHT_ON_FINGER)
                        requestLayout();
                }

                // A sight that was already visible fades out 1750 - 350 = 1400 ms after release.
                mHandler.postDelayed(mStartFadeOutRunnable, FADE_OUT_DELAY - 350);
                break;
            case IS_INVISIBLE: // is invisible
                // Fades out 1750 ms after release, once the pending fade-in has shown it.
                mHandler.postDelayed(mStartFadeOutRunnable, FADE_OUT_DELAY);
                break;
            default:
                break;
            }
            break;
        }

        // Passes the event on to the children so the centre and the button still receive clicks.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Return the current visibility of the sight.
     */
    @Override
    public int getVisibility()
    {
        // Reports the sight's visibility, not the frame's.
        return mSight.getVisibility();
    }

    private void setVisible()
    {
        mSight.setVisibility(View.VISIBLE);
        mAnimationState = IS_VISIBLE;
        mCenter.setClickable(true);
        mButton.setClickable(true);
    }

    private void setInvisible()
    {
        mCenter.setClickable(false);
        mButton.setClickable(false);
        mAnimationState = IS_INVISIBLE;
        mSight.setVisibility(View.INVISIBLE);
    }

    /**
     * Cancels the pending fades and hides the sight immediately.
     */
    protected void reset()
    {
        // Pending fades are cancelled first, so a queued fade-in cannot show the sight again after
        // it is hidden.
        mHandler.removeCallbacks(mStartFadeOutRunnable);
        mHandler.removeCallbacks(mStartFadeInRunnable);
        mSight.clearAnimation();
        setInvisible();
    }
}
