package com.calraro.alger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * A row of the home list: a swipe to the left slides its content aside to show btnDelete, a swipe
 * to the right slides it shut. The open row is kept in DeviceAdapter.itemDelete. A plain tap is
 * handed to the list as an item click.
 */
public class ListItemDelete extends RelativeLayout {

	private static boolean isFling = true;
	private final int touchSlop;
	private View content;
	private View delete;
	private float downX;
	private boolean moved;

	public ListItemDelete(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Turns swiping on or off for every row.
	 */
	public static void setFling(boolean fling) {
		isFling = fling;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		delete = findViewById(R.id.btnDelete);
		// The content is drawn last, over the button.
		content = getChildAt(getChildCount() - 1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - downX) > touchSlop) {
				moved = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				ListView list = (ListView) getParent();
				list.performItemClick(this, list.getPositionForView(this), 0);
			} else if (isFling && event.getX() < downX) {
				DeviceAdapter.ItemDeleteReset();
				delete.setVisibility(VISIBLE);
				content.setTranslationX(-delete.getWidth());
				DeviceAdapter.itemDelete = this;
			} else {
				reSet();
			}
			break;
		}
		return true;
	}

	/**
	 * Slides the row shut and hides its delete button.
	 */
	public void reSet() {
		content.setTranslationX(0);
		delete.setVisibility(INVISIBLE);
	}
}
