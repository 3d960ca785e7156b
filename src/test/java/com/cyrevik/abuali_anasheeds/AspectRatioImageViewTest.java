/*
 * Measures AspectRatioImageView under Robolectric to check how its scaleBy, widthRatio,
 * heightRatio and parentId attributes size it around a 200x100 bitmap, a 2:1 drawable. The view()
 * helper builds the attributes as a layout inflater would, always pointing parentId at
 * music_controls. measure() offers AT_MOST bounds and returns the measured width and height. One
 * test covers each scaleBy flag and an UNSPECIFIED height; the other nests the view in a 400x400
 * frame carrying that id, then removes the id.
 */
package com.cyrevik.abuali_anasheeds;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * One activity per test instance gives the views a context; the second test also uses it as
     * the window that hosts the frame.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with the given attributes, as a layout inflates it, showing a 200x100 image. */
    private AspectRatioImageView view(String scaleBy, String widthRatio, String heightRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.scaleBy, scaleBy)
                .addAttribute(R.attr.parentId, "@id/music_controls");
        // widthRatio and heightRatio are added only together, keyed on widthRatio being non-null,
        // so the first test's views get no ratios at all.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        BitmapDrawable image = new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        view.setImageDrawable(image);
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        // AT_MOST on both sides lets the view pick any size up to the bounds, so the results show
        // the size the view chose rather than the bounds echoed back.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
    }

    @Test
    public void measuresToTheDrawableAspectRatioForEachFlag() {
        // Both: fit inside 300x300 keeping 2:1.
        assertEquals(300, measure(view("width|height", null, null), 300, 300)[0]);
        // For 200x100 inside 300x300 the width limits: 300 / 200 = 1.5, so the height is 100 × 1.5
        // = 150. In the same way, the width flag at 240 wide gives 240 / 2 = 120, and the height
        // flag at 80 high gives 80 × 2 = 160; the larger bound on the other side is never reached.
        assertEquals(150, measure(view("width|height", null, null), 300, 300)[1]);
        // Width: the height follows the width.
        assertEquals(120, measure(view("width", null, null), 240, 500)[1]);
        // Height: the width follows the height.
        assertEquals(160, measure(view("height", null, null), 500, 80)[0]);
        // Both, in a vertical scroll: the UNSPECIFIED height does not bound the box.
        View scrolled = view("width|height", null, null);
        scrolled.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Only the 300 width bounds the view here, so 300 wide at 2:1 gives 150 high.
        assertEquals(300, scrolled.getMeasuredWidth());
        assertEquals(150, scrolled.getMeasuredHeight());
    }

    @Test
    public void anAncestorTimesTheRatiosCapsTheBox() {
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(R.id.music_controls);
        frame.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // The ratios 0.5 and 0.25 apply to the 400x400 ancestor: 400 × 0.5 = 200 wide and 400 ×
        // 0.25 = 100 high.
        AspectRatioImageView view = view("width|height", "0.5", "0.25");
        frame.addView(view);
        // The box is capped at 200x100 of the 400x400 ancestor, so 2:1 gives 200x100.
        assertEquals(200, measure(view, 600, 600)[0]);
        assertEquals(100, measure(view, 600, 600)[1]);

        // Shown in a window where no ancestor has the id: the search stops at the top view and
        // nothing caps the box.
        frame.setId(View.NO_ID);
        activity.setContentView(frame);
        // With the frame as the activity's content and its id cleared, the 600x600 bounds apply
        // directly: 600 wide at 2:1 gives 300 high.
        assertEquals(600, measure(view, 600, 600)[0]);
        assertEquals(300, measure(view, 600, 600)[1]);
    }
}
