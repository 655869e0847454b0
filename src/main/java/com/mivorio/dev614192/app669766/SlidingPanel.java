/*
 * A LinearLayout panel that reads an animation duration from XML, loads a fade animation, and
 * keeps a listener that sets the panel to GONE when an animation it is attached to ends.
 * SavedState carries the panel's visibility through a Parcel, after the state the base view class
 * writes.
 */
package com.mivorio.dev614192.app669766;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int duration = 300;

	/**
	 * Only the end callback acts, so any animation given this listener finishes with the panel
	 * hidden rather than merely transparent.
	 */
	Animation.AnimationListener animationListener;

	private boolean isAnimating = false;

	private Animation fadeAnimation = null;

	/**
	 * Takes the animation duration from the panelDuration attribute, falling back to the same 300 as
	 * the field.
	 */
	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.animationListener = new Animation.AnimationListener()
		{
			@Override
			public final void onAnimationEnd(final Animation animation)
			{
				setVisibility(View.GONE);
			}

			@Override
			public final void onAnimationRepeat(final Animation animation)
			{
				// No implementation required
			}

			@Override
			public final void onAnimationStart(final Animation animation)
			{
				// No implementation required
			}
		};

		// Attributes are read against the SlidingPanel styleable with no default style, and the
		// TypedArray is recycled once the single value is copied out.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);
		a.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	static class SavedState extends BaseSavedState
	{
		int visibility;

		/**
		 * Fields are read back in the order writeToParcel wrote them, base state first and then
		 * visibility; changing one order without the other would misread the parcel.
		 */
		private SavedState(Parcel in)
		{
			super(in);
			visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}

		/**
		 * Android uses this static CREATOR to rebuild SavedState instances from a Parcel when
		 * restoring view state.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
	}
}
