/*
 * Makes an ImageView size itself to keep its drawable's aspect ratio. The constructor reads two
 * scaling flags, an optional ancestor id and two ratios from XML attributes. onMeasure takes the
 * content area (spec size minus padding) as the limit and may lower it to a fraction of the named
 * ancestor's size. It then scales the drawable's intrinsic size into that limit and passes EXACTLY
 * specs to ImageView. With no drawable, no usable intrinsic size or no flag set, the original
 * specs pass through unchanged.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	//
	// PRIVATE FIELDS *******************************************************************************
	//
	private final boolean heightFromWidth;
	/**
	 * Set from bit 2 of the aspect attribute, as heightFromWidth is from bit 1; with both set, the
	 * whole image is scaled to fit both limits.
	 */
	private final boolean widthFromHeight;
	/**
	 * Holds -1 when no ratioParent attribute is given, which turns off the ancestor lookup in
	 * onMeasure.
	 */
	private final int ratioParentId;
	/**
	 * Both ratios default to 1.0, and when both are 1.0 the ancestor lookup is skipped even if
	 * ratioParentId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	//
	// PUBLIC CONSTRUCTOR ***************************************************************************
	//
	public AspectRatioImageView( Context context, AttributeSet attrs ) {
		this( context, attrs, 0 );
	}
	
	//
	// PUBLIC CONSTRUCTOR ***************************************************************************
	//
	public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		// Attributes missing from XML and style take defaults: aspect 0 (no scaling), ratioParent
		// -1, and ratios 1.0.
		TypedArray styledAttr = context.obtainStyledAttributes(
			attrs, R.styleable.AspectRatioImageView, defStyle, 0
		);
		int aspect = styledAttr.getInt( R.styleable.AspectRatioImageView_aspect, 0 );
		// Example: aspect 3 sets both flags, aspect 1 sets only heightFromWidth, and aspect 0
		// leaves plain ImageView measuring.
		heightFromWidth = ( aspect & 1 ) == 1;
		widthFromHeight = ( aspect & 2 ) == 2;
		ratioParentId = styledAttr.getResourceId( R.styleable.AspectRatioImageView_ratioParent, -1 );
		widthRatio = styledAttr.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1.0f );
		heightRatio = styledAttr.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1.0f );
		// The TypedArray can't be read after recycle, so every attribute is copied into the final
		// fields first.
		styledAttr.recycle();
	}
	
	//
	// PROTECTED METHODS ****************************************************************************
	//
	@Override
	protected void onMeasure( int origWidthMeasureSpec, int origHeightMeasureSpec ) {
		// Padding is taken off so the limits apply to the drawable's area; if padding exceeds the
		// spec size the limit goes negative.
		int
			widthMode = MeasureSpec.getMode( origWidthMeasureSpec ),
			heightMode = MeasureSpec.getMode( origHeightMeasureSpec ),
			widthSize = MeasureSpec.getSize( origWidthMeasureSpec ),
			heightSize = MeasureSpec.getSize( origHeightMeasureSpec ),
			widthPadding = this.getPaddingLeft() + this.getPaddingRight(),
			heightPadding = this.getPaddingTop() + this.getPaddingBottom();
		double
			widthToConstrainTo = widthSize - widthPadding,
			heightToConstrainTo = heightSize - heightPadding;
		// Look for a parent of the specified ID if it is specified.
		// If the parent does not exist, or its LayoutParams are null, the measurement cannot be ratioed based on it.
		if ( ratioParentId != -1 && ( widthRatio != 1.0d || heightRatio != 1.0d ) ) {
			View parent = ( View ) this.getParent();
			while ( parent != null ) {
				if ( parent.getId() == ratioParentId ) {
					ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if ( layoutParams != null ) {
						// An explicit pixel size in the ancestor's LayoutParams is preferred;
						// MATCH_PARENT and WRAP_CONTENT are not above zero, so the ancestor's last
						// measured size is used instead. Example: width 400, widthRatio 0.5 and
						// padding 20 give 180.
						double
							parentWidth = layoutParams.width > 0 ? layoutParams.width * widthRatio - widthPadding : parent.getMeasuredWidth() * widthRatio - widthPadding,
							parentHeight = layoutParams.height > 0 ? layoutParams.height * heightRatio - heightPadding : parent.getMeasuredHeight() * heightRatio - heightPadding;
						// The ancestor can only lower a limit, never raise it, and a result of
						// zero or less is ignored.
						if ( parentWidth > 0 && widthToConstrainTo > parentWidth )
							widthToConstrainTo = parentWidth;
						if ( parentHeight > 0 && heightToConstrainTo > parentHeight )
							heightToConstrainTo = parentHeight;
					}
					// The walk stops at the first ancestor with a matching id, even when its
					// LayoutParams are null.
					break;
				}
				// The walk ends once a parent is not a View, such as the view hierarchy's root.
				parent = parent.getParent() instanceof View ? ( View ) parent.getParent() : null;
			}
		}
		Drawable drawable = this.getDrawable();
		if ( drawable != null ) {
			if ( heightFromWidth && widthFromHeight ) {
				// Width and height are flexible.
				// Scale appropriately and return the size.
				double
					intrinsicWidth = drawable.getIntrinsicWidth(),
					intrinsicHeight = drawable.getIntrinsicHeight(),
					scale = 0.0d;
				if ( intrinsicWidth > 0.0d && intrinsicHeight > 0.0d ) {
					// The smaller scale keeps the image inside both limits, and +0.5 rounds to
					// nearest. Example: a 200x100 drawable in 300x300 gives min(1.5, 3) = 1.5, so
					// 300x150. An UNSPECIFIED side sets no limit; with both, the scale is 1.
					scale = Math.min(
						widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs( widthToConstrainTo / intrinsicWidth ),
						heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs( heightToConstrainTo / intrinsicHeight ) );
					if ( scale == Double.MAX_VALUE )
						scale = 1.0d;
					// EXACTLY specs make ImageView take this size as given; padding is added back
					// since the scale applied to the content area only.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec( ( int ) ( intrinsicWidth * scale + 0.5d ) + widthPadding, MeasureSpec.EXACTLY ),
						MeasureSpec.makeMeasureSpec( ( int ) ( intrinsicHeight * scale + 0.5d ) + heightPadding, MeasureSpec.EXACTLY )
					);
					return;
				}
				// A drawable without a positive intrinsic width and height, such as one reporting
				// -1, can't be scaled, so the original specs are used.
				super.onMeasure( origWidthMeasureSpec, origHeightMeasureSpec );
				return;
			} else if ( heightFromWidth ) {
				// Height is flexible,
				// scale height appropriately and return the size.
				double
					intrinsicWidth = drawable.getIntrinsicWidth(),
					intrinsicHeight = drawable.getIntrinsicHeight();
				if ( intrinsicWidth > 0.0d ) {
					// Height is the content width times height over width, rounded, plus padding;
					// the width spec stays as given. Example: a 300 limit and a 200x100 drawable
					// give 150.
					super.onMeasure( origWidthMeasureSpec, MeasureSpec.makeMeasureSpec( ( int ) ( widthToConstrainTo * intrinsicHeight / intrinsicWidth + 0.5d ) + heightPadding, MeasureSpec.EXACTLY ) );
					return;
				}
				super.onMeasure( origWidthMeasureSpec, origHeightMeasureSpec );
				return;
			} else if ( widthFromHeight ) {
				// Width is flexible, scale width appropriately and return the size.
				double
					intrinsicWidth = drawable.getIntrinsicWidth(),
					intrinsicHeight = drawable.getIntrinsicHeight();
				if ( intrinsicHeight > 0.0d ) {
					// Mirrors the height case. Example: a 150 height limit and a 200x100 drawable
					// give a width of 300 plus padding.
					super.onMeasure( MeasureSpec.makeMeasureSpec( ( int ) ( heightToConstrainTo * intrinsicWidth / intrinsicHeight + 0.5d ) + widthPadding, MeasureSpec.EXACTLY ), origHeightMeasureSpec );
					return;
				}
				super.onMeasure( origWidthMeasureSpec, origHeightMeasureSpec );
				return;
			} else {
				// With aspect 0 neither flag is set, and the view measures as a plain ImageView.
				super.onMeasure( origWidthMeasureSpec, origHeightMeasureSpec );
				return;
			}
		}
		super.onMeasure( origWidthMeasureSpec, origHeightMeasureSpec );
	}
}
