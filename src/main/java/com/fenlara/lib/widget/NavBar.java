package com.fenlara.lib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;

/**
 * The bar on top of each screen: a left button, the title, a progress mark and a right button.
 * The buttons' words come from the leftText and rightText attributes of the layout.
 */
public class NavBar extends LinearLayout {

	private final Button leftBtn;
	private final Button rightBtn;
	private final TextView title;
	private final View progress;

	public NavBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		// The background is set on the bar itself, behind the inflated children.
		setBackgroundResource(R.color.bar_background);
		LayoutInflater.from(context).inflate(R.layout.nav_bar, this);
		leftBtn = (Button) findViewById(R.id.leftbtn);
		rightBtn = (Button) findViewById(R.id.rightbtn);
		title = (TextView) findViewById(R.id.navtitle);
		progress = findViewById(R.id.navprogress);

		// A missing leftText or rightText attribute reads as null, which hides that button.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NavBar);
		setButtonText(leftBtn, a.getString(R.styleable.NavBar_leftText));
		setButtonText(rightBtn, a.getString(R.styleable.NavBar_rightText));
		// The TypedArray is recycled only after both strings have been read; it must not be used
		// after this.
		a.recycle();
	}

	/** A button without a word in the layout is not shown. */
	private static void setButtonText(Button button, String text) {
		button.setText(text);
		button.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}

	public void setLeftBtnAction(View.OnClickListener listener) {
		leftBtn.setOnClickListener(listener);
	}

	public void setRightBtnAction(View.OnClickListener listener) {
		rightBtn.setOnClickListener(listener);
	}

	/**
	 * This replaces the right button's background only; its text stays.
	 */
	public void setRightDrawableResource(int resId) {
		rightBtn.setBackgroundResource(resId);
	}

	/**
	 * The button is shown even when the layout gave it no text.
	 */
	public void showRightBtn() {
		rightBtn.setVisibility(View.VISIBLE);
	}

	public void hideRightBtn() {
		rightBtn.setVisibility(View.GONE);
	}

	public void showProgress(boolean show) {
		// GONE, so the mark takes no room in the bar while hidden.
		progress.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setTitle(CharSequence text) {
		title.setText(text);
	}
}
