/*
 * Measures an AspectRatioImageView that holds a 200x100 drawable, so any derived height is half
 * the width. Each test varies the aspect flags, an ancestor cap or the measure specs, then checks
 * the resulting size. view builds the view from the given attributes and sets the drawable, and
 * measure passes an exact width and an at-most height.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private static AspectRatioImageView view(Activity activity, AttributeSet attrs) {
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		// An intrinsic size of 200x100 gives every derived side the ratio height = width / 2.
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(AspectRatioImageView view, int width, int height) {
		// The height passed here is a ceiling, not a size the view must take.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	@Test
	public void heightFollowsWidthPlusPadding() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView view = view(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.aspect, "heightFromWidth").build());
		// The vertical padding of 5 + 5 is added on top of the content: 300 wide gives 300 / 2 =
		// 150 of content and 160 measured.
		view.setPadding(0, 5, 0, 5);
		measure(view, 300, 1000);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(160, view.getMeasuredHeight());
	}

	@Test
	public void bothSidesFitInsideTheNamedAncestorsFraction() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView view = view(activity, Robolectric.buildAttributeSet()
			.addAttribute(R.attr.aspect, "heightFromWidth|widthFromHeight")
			.addAttribute(R.attr.ratioParent, "@android:id/content")
			.addAttribute(R.attr.widthRatio, "0.5").build());
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.content);
		// The ancestor is found by its id, not by being the direct parent: the view sits inside a
		// LinearLayout inside it.
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		LinearLayout parent = new LinearLayout(activity);
		ancestor.addView(parent);
		parent.addView(view);
		measure(view, 300, 300);
		// The cap is 400 * 0.5 = 200 wide, so the 200x100 drawable stays 200x100.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void anAncestorThatIsNotThereCapsNothing() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView view = view(activity, Robolectric.buildAttributeSet()
			.addAttribute(R.attr.aspect, "heightFromWidth|widthFromHeight")
			.addAttribute(R.attr.ratioParent, "@android:id/button1")
			.addAttribute(R.attr.widthRatio, "0.5").build());
		// No ancestor of the view has the id button1, so no width cap applies, and 300 wide gives
		// 300 / 2 = 150 high.
		activity.setContentView(view);
		measure(view, 300, 300);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void anUnspecifiedSideSetsNoLimit() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView view = view(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.aspect, "heightFromWidth|widthFromHeight").build());
		// As in a vertically scrolling list: the height is asked for with no size.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, view.getMeasuredWidth());
		// UNSPECIFIED sets no limit, so the derived 150 is used as it is.
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void withoutAspectTheSpecsPassThrough() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView view = view(activity, Robolectric.buildAttributeSet().build());
		measure(view, 300, 1000);
		assertEquals(300, view.getMeasuredWidth());
		// Without an aspect flag the view measures like a plain image view: the exact width of
		// 300, and the drawable's own height of 100, which fits under the 1000 ceiling.
		assertEquals(100, view.getMeasuredHeight());
	}
}
