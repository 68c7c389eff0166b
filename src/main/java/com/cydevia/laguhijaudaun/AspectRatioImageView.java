package com.cydevia.laguhijaudaun;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. It can optionally be
 * capped to a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	/** Determines if image aspect is applied via width or height. */
	private final boolean aspectFromWidth;
	private final boolean aspectFromHeight;
	/** Defines width/height of image in relation to the width/height of an ancestor element that it is bound to. */
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attr, int defStyle){
        super(context, attr, defStyle);

        // load the default or predefined styled attributes
		TypedArray a = context.obtainStyledAttributes(attr, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectMode is a bit set: bit 1 derives the height from the width and bit 2 the width
		// from the height. A value of 3 fits both into the available box.
		aspectFromWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1);
		aspectFromHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2);
		// No id means no ancestor cap.
		targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		a.recycle();
    }

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    	final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    	final int horizontalPadding = getPaddingLeft() + getPaddingRight();
    	final int verticalPadding = getPaddingTop() + getPaddingBottom();
    	double imageViewWidth	= widthSize - horizontalPadding;
    	double imageViewHeight	= heightSize - verticalPadding;
    	
    	// The ancestor walk is skipped when no id is set or when both ratios are exactly 1.0.
    	if (this.targetViewId != View.NO_ID && !(this.widthRatio == 1.0f && this.heightRatio == 1.0f)){ // check if we should use a target (parent) view to adjust relative image dimensions
    		ViewParent p = getParent();
    		// Climbs parents until the first one with the id, or until a non-View parent (the view
    		// root) ends the walk.
    		while (p instanceof View){
    			View v = (View) p;
    			if (v.getId() == this.targetViewId){
    				double target_width = 0, target_height = 0;
    				ViewGroup.LayoutParams params = v.getLayoutParams();
    				if (params != null){
    					// calculate target width using...
    					if (params.width > 0){ // ...fixed width; or
    						target_width = params.width;
    					} else { // ...ancestor's measured width.
    						target_width = v.getMeasuredWidth();
    					}
    					// Example: ancestor width 400, widthRatio 0.5 and 20px of padding give a
    					// target of 180.
    					target_width = (target_width * this.widthRatio) - horizontalPadding;
    					// calculate target height using...
    					if (params.height > 0){ // ...fixed height; or
    						target_height = params.height;
    					} else { // ...ancestor's measured height.
    						target_height = v.getMeasuredHeight();
    					}
    					target_height = (target_height * this.heightRatio) - verticalPadding;
    				}
    				// The cap only shrinks the available size. A target of zero or below, such as
    				// from an ancestor not yet measured, leaves it unchanged.
    				if (target_width > 0 && imageViewWidth > target_width){ // check to see that the locally-measured width is greater than its target
    					imageViewWidth = target_width;
    				}
    				if (target_height > 0 && imageViewHeight > target_height){ // check to see that the locally-measured height is greater than its target
    					imageViewHeight = target_height;
    				}
    				break; // done
    			}
    			p = v.getParent();
    		}
    	}
		
    	Drawable d = getDrawable();
    	if(d!=null){
			// Scales to fit inside the box. Example: intrinsic 200x100 in a 300x300 box gives
			// factors 1.5 and 3; the smaller one yields 300x150 plus padding.
			if (this.aspectFromWidth && this.aspectFromHeight){ // calculate image dimensions from its intrinsic width and height
				double intrinsicWidth	= d.getIntrinsicWidth();
				double intrinsicHeight	= d.getIntrinsicHeight();
				
				// Guards the divisions below, because drawables without an intrinsic size report
				// non-positive values.
				if (intrinsicWidth <= 0 || intrinsicHeight <= 0){ // let the superclass determine the measured size
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				
				double imageViewScaleFactor = Math.abs(imageViewWidth / intrinsicWidth);
				double heightScaleFactor	= imageViewHeight / intrinsicHeight;
				double desiredDimenRatio	= Math.min( imageViewScaleFactor, Math.abs(heightScaleFactor) );
				int     r_width, r_height;
				
				// Adding 0.5 before the int cast rounds to the nearest pixel instead of
				// truncating.
				r_width = (int) ((intrinsicWidth * desiredDimenRatio) + 0.5) + horizontalPadding;
				r_height = (int) ((intrinsicHeight * desiredDimenRatio) + 0.5) + verticalPadding;
						
				super.onMeasure(MeasureSpec.makeMeasureSpec(r_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(r_height, MeasureSpec.EXACTLY));
				
			} else if (this.aspectFromWidth){ // calculate image height from its intrinsic width and height
				int desiredHeight;
				double intrinsicHeight	= d.getIntrinsicHeight();
				double intrinsicWidth	= d.getIntrinsicWidth();
				
				if (intrinsicWidth > 0) {
                    // The width spec passes through unchanged and only the height is forced exact.
                    // Example: 300 wide with intrinsic 200x100 gives 150 plus vertical padding.
                    desiredHeight = (int) ((imageViewWidth * intrinsicHeight / intrinsicWidth) + 0.5) + verticalPadding;
				} else { // let the superclass determine the measured size
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
				
			} else if (this.aspectFromHeight){ // calculate image width from its intrinsic width and height
				int desiredWidth;
				double intrinsicHeight	= d.getIntrinsicHeight();
				double intrinsicWidth	= d.getIntrinsicWidth();
				
				if (intrinsicHeight > 0) {
                    // Mirror of the width case: the height spec is kept and the width is derived
                    // and forced exact.
                    desiredWidth = (int) ((imageViewHeight * intrinsicWidth / intrinsicHeight) + 0.5) + horizontalPadding;
				} else { // let the superclass determine the measured size
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				
				super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
        } else { // d = null -> the superclass determines the measured size
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
