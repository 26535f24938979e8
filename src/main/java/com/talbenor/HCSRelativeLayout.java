/*
 * Relative layout that slides itself up or down by the height of its infoBox child when the user
 * drags or taps it. Every touch goes through a GestureDetector for which this layout is the
 * listener. The first scroll step of a gesture starts doAnimation, and so does a confirmed single
 * tap while the layout sits above its parent's top. doAnimation picks the direction from getTop().
 * Once the 400 ms translate animation ends, the listener lays the view out again at the shifted
 * bounds so the move persists.
 */
package com.talbenor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import it.brinotor.resources.R;

public class HCSRelativeLayout extends RelativeLayout  implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener 
{
	private GestureDetector detector; 
	private boolean slidThisGesture;
	
	public HCSRelativeLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		detector = new GestureDetector(this);   
		// onSingleTapConfirmed belongs to the double-tap listener, so the detector only calls it
		// once this listener is set.
		detector.setOnDoubleTapListener(this);
	}

	@Override
	public boolean onDoubleTap(MotionEvent arg0) 
	{
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent arg0) 
	{
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) 
	{
		boolean ret = false;
		// A tap only acts while the layout is slid up (negative top): it slides back down and
		// consumes the tap.
		if (getTop() < 0)
		{
			doAnimation();
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean onDown(MotionEvent e) 
	{
		// Accept every down event so the rest of the gesture is delivered here; a new gesture may
		// slide again.
		slidThisGesture = false;
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) 
	{

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
	{
		// Fires on every scroll step, so only the first step of a drag starts the slide.
		if (!slidThisGesture)
		{
			slidThisGesture = true;
			doAnimation();
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) 
	{

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{ 
		// Because onDown returns true, the detector's result keeps the rest of each gesture coming
		// to this view.
		return detector.onTouchEvent(event); 
	}    
	
	private void doAnimation()
    {
		LinearLayout 	infoBox = (LinearLayout)findViewById(R.id.infoBox);
		FrameLayout 	lingBox = (FrameLayout)findViewById(R.id.linguettaBox);
		// The slide distance is the infoBox height. For example, with 120 px the view moves from a
		// top of 0 to -120, and from -120 it moves back by +120 to 0.
		int 			d = infoBox.getHeight();
		int 			from = 0;
		int 			to = -d;
		int top = getTop();
		lingBox.getHeight();
		
		// A negative top means the layout is already slid up, so the direction reverses.
		if (top < 0)
		{
			to = d;
			getHeight();
			from = 0;
		}
		// Copied into a final local so the anonymous listener can read it.
		final int ty = to;
        TranslateAnimation animation = new TranslateAnimation(0,0,from, to);
        animation.setDuration(400);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener()
        {
        	// These are the view bounds recorded at animation start, which the end handler shifts
        	// by tmp.
        	int l, t, b, r;
        	int tmp;
            @Override 
            public void onAnimationEnd(Animation animation) 
            {
                // The translate animation only moves the drawing, so calling layout with top and
                // bottom moved by the offset puts the real bounds where the animation ended.
                Animation a = getAnimation();
                if (a != null && a.hasEnded()) 
                    clearAnimation();  
                layout(l, t + tmp, r, b + tmp);
            }
            @Override 
            public void onAnimationRepeat(Animation animation) {}
            @Override 
            public void onAnimationStart(Animation ani) 
            {
            	// The bounds are read when the animation starts, not when doAnimation ran, so they
            	// match the layout at that moment.
            	tmp = ty;
                l = getLeft();
                t = getTop();
                b = getBottom();
                r = getRight();
            }
        });
        
        startAnimation(animation);
    }
}
