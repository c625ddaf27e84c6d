/*
 * A LinearLayout that fades out and then collapses. hide() starts the fade animation, and the
 * listener sets GONE when it ends; show() makes the panel VISIBLE at once. The fade length comes
 * from the layout's animationDuration attribute. The current visibility is saved into a SavedState
 * parcel and restored without animation.
 */
package com.gallenix.pjmilenia;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Initial value is replaced in the constructor by the attribute value or its default.
     */
    private int animationDuration = 300;
    private boolean isHidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // look up any layout attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 ms applies when the layout does not set the duration.
        animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        a.recycle();

        // get animations
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // Overrides whatever duration the fade resource declares.
        fadeAnimation.setDuration(animationDuration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /** Fades the panel out; it becomes GONE when the fade ends. */
    public void hide() {
        isHidden = true;
        // The panel stays visible while the fade runs; the listener collapses it afterwards.
        startAnimation(fadeAnimation);
    }

    /** Shows the panel again at once. */
    public void show() {
        isHidden = false;
        setVisibility(View.VISIBLE);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the LinearLayout state so the superclass state survives next to the visibility.
        SavedState state = new SavedState(super.onSaveInstanceState());
        // For example, GONE after a completed hide, VISIBLE after show.
        state.visibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the parcel came from onSaveInstanceState above; another state type would fail
        // this cast.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
    }


    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Runs when the fade completes, so the panel frees its layout space only after the
            // fade.
            setVisibility(View.GONE);
        }
    };


    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public Object[] newArray(int size) {
                return new SavedState[size];
            }
        };

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Read order must mirror writeToParcel: superclass data first, then the visibility
            // int.
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            parcel.writeInt(this.visibility);
        }
    }
}
