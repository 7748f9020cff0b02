/*
 * Draws one circle for each page of the attached ViewPager, filled for the current page and
 * outlined for the others, in a row centred across the view. setViewPager makes this view the
 * pager's page-change listener and redraws; each page selection redraws again, and scroll
 * callbacks do nothing. Until a pager with an adapter is set, nothing is drawn.
 */
package com.fenlara.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot a page of a ViewPager, the current page's dot filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private ViewPager pager;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius is 4 density-independent pixels, e.g. 8 px at density 2; the spacing and the
		// height are both derived from it.
		radius = 4 * getResources().getDisplayMetrics().density;
		paint.setColor(0xff1e4e79);
		paint.setStrokeWidth(radius / 2);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.setOnPageChangeListener(this);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (pager == null || pager.getAdapter() == null) {
			return;
		}
		int count = pager.getAdapter().getCount();
		float step = radius * 4;
		// Centres the row, e.g. 3 pages, radius 8 and width 200: step is 32, the row spans 64, so
		// the first centre sits at (200 - 64) / 2 = 68.
		float x = (getWidth() - step * (count - 1)) / 2;
		for (int i = 0; i < count; i++) {
			paint.setStyle(i == pager.getCurrentItem() ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is four radii, which is two diameters; the width follows the parent's measure
		// spec.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), (int) (radius * 4));
	}

	@Override
	public void onPageSelected(int position) {
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
