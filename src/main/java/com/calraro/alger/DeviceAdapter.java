/*
 * Fills a list view from a list of ContentValues, one row per entry. Each row reads the keys
 * battery, icon, connectedState, name and alarm to set its images and text. Every row's delete
 * button carries its position as a tag and shares the one click listener passed in, so that
 * listener can tell which row was pressed. Row views are reused through a ViewHolder stored as the
 * view's tag. A static ListItemDelete can be reset through ItemDeleteReset.
 */
package com.calraro.alger;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter {
	 private ArrayList<ContentValues> paras;
	 private LayoutInflater mInflator;
	 private Context mContext;
	 private Context context;
	 private LayoutInflater mInflater;
	 private View.OnClickListener mOnClickListener;
	 public DeviceAdapter(ArrayList<ContentValues> paraLists, Context context, View.OnClickListener cListener) 
	 {
		 this.paras = paraLists;
		 this.mContext = context;
		 mInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 mOnClickListener = cListener;
	 }
	 
	 public void setParaList(ArrayList<ContentValues> paraLists) {
		 // Replaces the list, as the constructor sets it.
		 paras = paraLists;
		 notifyDataSetChanged();
	 }
	 
	 @Override
	    public int getCount () {
	        return paras == null ? 2 : paras.size();
	    }

	 @Override
	    public Object getItem (int position) {
		 return paras.get(position);
	    }
	 
	 @Override
	    public long getItemId (int position) {
	        return 0;
	    }
	 
	 @Override
	    public View getView (int position, View convertView, ViewGroup parent) {
			View mConvertView = convertView;
	        ViewHolder viewHolder = null;
			// General ListView optimization code.
	        ContentValues cValues = paras.get(position);
			// Only a fresh view is inflated and searched for its children. A recycled view already
			// holds its ViewHolder, so the lookups run once per row view rather than once per
			// bind.
			if (mConvertView == null) {
				//如果没有缓冲，将XML文件中得布局导入缓冲
				mConvertView = mInflator.inflate(R.layout.item_delete, null);
				viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView) 
				mConvertView.findViewById(R.id.icon);
				viewHolder.text = (TextView) 
				mConvertView.findViewById(R.id.text);
				viewHolder.alarm = (ImageView) 
				mConvertView.findViewById(R.id.alarm);
				viewHolder.battery = (ImageView) 
						mConvertView.findViewById(R.id.battery);
				viewHolder.delete = (Button) 
				mConvertView.findViewById(R.id.btnDelete);
				//将添加了布局资源的View对象给ConvertView
				mConvertView.setTag(viewHolder);
				} else {
				viewHolder = (ViewHolder) mConvertView.getTag();
			}
			// Each entry must hold battery, icon, connectedState and alarm, because the boxed
			// values read from ContentValues are unboxed here and below.
			boolean voltage = cValues.getAsBoolean("battery");
			viewHolder.battery.setVisibility(voltage ? View.VISIBLE : View.INVISIBLE);
			// The position tag is set again on every bind because a recycled button may still hold
			// an earlier row's position.
			viewHolder.delete.setTag(position);
			viewHolder.delete.setOnClickListener(mOnClickListener);
				int id = cValues.getAsInteger("icon");
				int connected = cValues.getAsInteger("connectedState");
				// Connected state 3 picks the colored icon from Utils.icons, and any lower state
				// picks the gray one at the same index. For example, icon 2 with state 1 shows
				// Utils.icons_gray[2]. A state above 3 leaves whatever image the reused view
				// already had.
				if (connected == 3) {
					viewHolder.icon.setImageDrawable(mContext.getResources().getDrawable(Utils.icons[id]));
				} else if (connected < 3) {
					viewHolder.icon.setImageDrawable(mContext.getResources().getDrawable(Utils.icons_gray[id]));
				}
			
			viewHolder.text.setText(cValues.getAsString("name"));
			
			// Alarm 0 hides the bell, 1 shows alarm_no and 2 shows alarm. Any other value leaves
			// the view as it was.
			if(cValues.getAsInteger("alarm") == 0)
				viewHolder.alarm.setVisibility(View.INVISIBLE);
			else if(cValues.getAsInteger("alarm") == 1) {
				viewHolder.alarm.setImageDrawable(mContext.getResources().getDrawable(R.drawable.alarm_no));
				viewHolder.alarm.setVisibility(View.VISIBLE);
			} else if(cValues.getAsInteger("alarm") == 2) {
				viewHolder.alarm.setImageDrawable(mContext.getResources().getDrawable(R.drawable.alarm));
				viewHolder.alarm.setVisibility(View.VISIBLE);
			}
	        return mConvertView;
	    }
	 
	 // View lookup cache
	 static class ViewHolder {
	 ImageView icon;
	 TextView text;
	 ImageView alarm;
	 ImageView battery;
	 Button delete;
	 }
	 
	 public static ListItemDelete itemDelete = null;
	 public static void ItemDeleteReset()
	 {
		 if (itemDelete != null) {
			 itemDelete.reSet();
		 }
	 }
}
