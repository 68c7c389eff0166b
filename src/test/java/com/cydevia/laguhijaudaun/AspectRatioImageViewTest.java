/*
 * Robolectric measurement tests of AspectRatioImageView: each builds the view from an attribute
 * set, gives it a drawable and measure specs, and checks the measured size against the drawable's
 * aspect ratio. A 200 x 100 drawable keeps the expected numbers easy to trace, and a plain
 * ImageView measured the same way is the reference where the custom sizing must not apply.
 */
package com.cydevia.laguhijaudaun;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * aspectMode is always set; targetViewId and widthRatio are added together, and only when a
     * target is given.
     */
    private static AttributeSet attributes(String mode, String target, String widthRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
        if (target != null) {
            builder.addAttribute(R.attr.targetViewId, target).addAttribute(R.attr.widthRatio, widthRatio);
        }
        return builder.build();
    }

    /** A drawable of 200 x 100. */
    private static Drawable wide() {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        return drawable;
    }

    /**
     * The drawable is set before measuring so the measure pass sees its intrinsic size.
     */
    private static ImageView measured(ImageView view, Drawable drawable, int widthSpec, int heightSpec) {
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static AspectRatioImageView view(AttributeSet attributes) {
        return new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes);
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void heightFromWidth() {
        // An exact width of 300 with the 2:1 drawable gives 300 * 100 / 200 = 150 high; the 1000
        // cap is not reached.
        ImageView view = measured(view(attributes("fromWidth", null, null)), wide(), exactly(300), atMost(1000));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void widthFromHeight() {
        // An exact height of 120 gives 120 * 200 / 100 = 240 wide.
        ImageView view = measured(view(attributes("fromHeight", null, null)), wide(), atMost(1000), exactly(120));
        assertEquals(240, view.getMeasuredWidth());
        assertEquals(120, view.getMeasuredHeight());
    }

    @Test
    public void fitBothInsideTheBox() {
        // With both modes in a 300 x 300 box, width 300 gives height 150, which fits, whereas
        // height 300 would need a width of 600.
        ImageView view = measured(view(attributes("fromWidth|fromHeight", null, null)), wide(), atMost(300), atMost(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void ancestorCapsTheSize() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.music_controls);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // Without the ancestor the view's own width of 300 would give 150 high; the expected 100
        // comes from the ancestor and the 0.5 ratio.
        AspectRatioImageView view = view(attributes("fromWidth", "@id/music_controls", "0.5"));
        ancestor.addView(view);
        measured(view, wide(), exactly(300), atMost(1000));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals("half the ancestor's 400 wide gives 100 high", 100, view.getMeasuredHeight());
    }

    @Test
    public void noDrawableOrNoIntrinsicSizeMeasuresAsAnImageView() {
        ImageView plain = measured(new ImageView(RuntimeEnvironment.getApplication()), null, exactly(300), atMost(300));
        // A null drawable, and a ColorDrawable, which has no intrinsic size, must measure exactly
        // like a plain ImageView in every mode tried.
        ImageView none = measured(view(attributes("fromWidth|fromHeight", null, null)), null, exactly(300), atMost(300));
        assertEquals(plain.getMeasuredHeight(), none.getMeasuredHeight());

        ImageView plainColour = measured(new ImageView(RuntimeEnvironment.getApplication()), new ColorDrawable(0xff00ff00), exactly(300), atMost(300));
        ImageView colour = measured(view(attributes("fromWidth|fromHeight", null, null)), new ColorDrawable(0xff00ff00), exactly(300), atMost(300));
        assertEquals(plainColour.getMeasuredWidth(), colour.getMeasuredWidth());
        assertEquals(plainColour.getMeasuredHeight(), colour.getMeasuredHeight());
        ImageView colourFromWidth = measured(view(attributes("fromWidth", null, null)), new ColorDrawable(0xff00ff00), exactly(300), atMost(300));
        assertEquals(plainColour.getMeasuredHeight(), colourFromWidth.getMeasuredHeight());
    }
}
