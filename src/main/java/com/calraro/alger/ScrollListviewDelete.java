package com.calraro.alger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * The home screen's list of tag rows (ListItemDelete). A tap on a row, header included, reaches
 * ItemClickListener.onItemClick with the list position.
 */
public class ScrollListviewDelete extends ListView {

	public ScrollListviewDelete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(final ItemClickListener listener) {
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(position);
			}
		});
	}

	public interface ItemClickListener {
		void onItemClick(int position);
	}
}
