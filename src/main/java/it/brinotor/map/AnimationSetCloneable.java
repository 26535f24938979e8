package it.brinotor.map;

import android.view.animation.AnimationSet;

/**
 * An AnimationSet that can be copied: one Animation instance cannot drive two views, so
 * NOverlayView starts a clone on each view it moves.
 */
public class AnimationSetCloneable extends AnimationSet {

	public AnimationSetCloneable(boolean shareInterpolator) {
		super(shareInterpolator);
	}

	/**
	 * A copy with copies of every animation of the set.
	 */
	@Override
	public AnimationSetCloneable clone() {
		try {
			return (AnimationSetCloneable) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
