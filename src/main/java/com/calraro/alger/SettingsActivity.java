/*
 * Shows a settings screen with two device cards, lets the user rename each card and pick its type
 * icon, and hands the result back to the calling activity. onCreate inflates the layout and calls
 * init, which reads the two devices from MainActivity.mBluetoothLeService, fills contentValues and
 * binds it through MyListAdapter. Tapping a card's icon stores its row in mPosition and opens a
 * bottom popup; a popup row then writes its type into that card. Back copies names and icons onto
 * the matching Device and finishes with result 1001 and the cards; exit finishes with 1002.
 */
package com.calraro.alger;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingsActivity extends Activity implements OnClickListener {

	private RelativeLayout back;
	private TextView exit;
	private View headerView;
	private RelativeLayout cwLayout;
	private RelativeLayout etLayout;
	private RelativeLayout gwbLayout;
	private RelativeLayout qbLayout;
	private RelativeLayout stdLayout;
	private RelativeLayout xjLayout;
	private RelativeLayout xlxLayout;
	private RelativeLayout ysLayout;
	private LayoutInflater inflater;
	/**
	 * Root view of the screen; the type popup is anchored to it when a card's icon is tapped.
	 */
	private View main;
	private View popupWindowView;
	private PopupWindow popupWindow;
	/**
	 * One entry per card with keys "icon" (index into Utils.icons and Utils.names), "name" and
	 * "num" (serial number, empty for a placeholder card). The adapter holds this same list
	 * object, so changes made here show after notifyDataSetChanged.
	 */
	private ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
	private MyListAdapter myListAdapter;
	private ListView listView;
	/**
	 * Card row whose icon last opened the popup; set by the icon click listener and read when a
	 * popup row is picked.
	 */
	private int mPosition = 0;
	private TextView deviceASerialNum;
	private Device device1;
	private Device device2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		main = inflater.inflate(R.layout.settings, null);
		setContentView(main);
		init();
	}
    
    /**
     * Builds the type picker popup once and routes every row in it to onClick. Setting a
     * background drawable together with outside-touchable lets a tap outside the popup dismiss it.
     */
    private void initPopupWd() {
    	popupWindowView = inflater.inflate(R.layout.type_settings, null);
    	popupWindow = new PopupWindow(popupWindowView, 
		        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);	
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.popupAnimation);
		
		ysLayout = (RelativeLayout) popupWindowView.findViewById(R.id.ys_layout);

		
		ysLayout.setOnClickListener(this);
		qbLayout = (RelativeLayout) popupWindowView.findViewById(R.id.qb_layout);
		qbLayout.setOnClickListener(this);
		gwbLayout = (RelativeLayout) popupWindowView.findViewById(R.id.gwb_layout);
		gwbLayout.setOnClickListener(this);
		stdLayout = (RelativeLayout) popupWindowView.findViewById(R.id.std_layout);
		stdLayout.setOnClickListener(this);
		xlxLayout = (RelativeLayout) popupWindowView.findViewById(R.id.xlx_layout);
		xlxLayout.setOnClickListener(this);
		xjLayout = (RelativeLayout) popupWindowView.findViewById(R.id.xj_layout);
		xjLayout.setOnClickListener(this);
		etLayout = (RelativeLayout) popupWindowView.findViewById(R.id.et_layout);
		etLayout.setOnClickListener(this);
		cwLayout = (RelativeLayout) popupWindowView.findViewById(R.id.cw_layout);
		cwLayout.setOnClickListener(this);
	}
	
    private void init() {
    	back = (RelativeLayout) findViewById(R.id.back_layout);
    	back.setOnClickListener(this);
    	exit = (TextView) findViewById(R.id.exit);
    	exit.setOnClickListener(this);
    	if (MainActivity.mBluetoothLeService.device1 != null) {
    		device1 = MainActivity.mBluetoothLeService.device1;
    	}
    	if (MainActivity.mBluetoothLeService.device2 != null) {
    		device2 = MainActivity.mBluetoothLeService.device2;
    	}
    	ContentValues cv1 = new ContentValues();
    	ContentValues cv2 = new ContentValues();
    	// A device becomes a card only when its init flag is set; with both set, device1's card is
    	// row 0 and device2's is row 1.
    	if (device1 != null) {
    		if (device1.init) {
	        	cv1.put("icon", device1.icon);
	    		cv1.put("name", device1.name);
	    		cv1.put("num", device1.serialNumber);
	    		contentValues.add(cv1);
    		}
    	}
    	
    	if (device2 != null) {
    		if (device2.init) {
	        	cv2.put("icon", device2.icon);
	    		cv2.put("name", device2.name);
	    		cv2.put("num", device2.serialNumber);
	    		contentValues.add(cv2);
    		}
    	}
    	
    	// With no initialised device, two placeholder cards of types 0 and 1 with empty serial
    	// numbers are shown. cv1 and cv2 can be reused here because neither was added above.
    	if (contentValues.size() == 0) {
    		cv1.put("icon", 0);
    		cv1.put("name", getString(Utils.names[0]));
    		cv1.put("num", "");
    		contentValues.add(cv1);
    		cv2.put("icon", 1);
    		cv2.put("name", getString(Utils.names[1]));
    		cv2.put("num", "");
    		contentValues.add(cv2);
    	}
    	
    	// With exactly one device card, a type 1 placeholder fills row 1, so after these steps the
    	// list always holds two cards, which the back branch of onClick relies on when it reads
    	// rows 0 and 1.
    	if (contentValues.size() == 1) {
    		ContentValues cv = new ContentValues();
    		cv.put("icon", 1);
    		cv.put("name", getString(Utils.names[1]));
    		cv.put("num", "");
    		contentValues.add(cv);
    	}

    	myListAdapter = new MyListAdapter(contentValues, this);
    	listView = (ListView) findViewById(R.id.listview);
    	// The header shows deviceA's serial number above the cards; it is added before setAdapter
    	// because ListView on older platform levels rejects a header added after an adapter is
    	// set.
    	headerView = LayoutInflater.from(this).inflate(R.layout.card_header_layout, null);
    	listView.addHeaderView(headerView);
    	deviceASerialNum = (TextView) headerView.findViewById(R.id.number);
    	listView.setAdapter(myListAdapter);
    	initPopupWd();
    	
    	deviceASerialNum.setText(MainActivity.mBluetoothLeService.deviceA.serialNumber);
	}
    
	@Override
	public void onClick(View v) {
		
		// The first switch turns a popup row into its type index and label, e.g. std_layout gives
		// 2 and Utils.names[2]; any other view leaves 0 and an empty name, which only the popup
		// branch below uses.
		int icon = 0;
		String name = "";
		switch (v.getId()) {
		case R.id.ys_layout:
			icon = 0;
			name = getString(Utils.names[0]);
			break;
		case R.id.qb_layout:
			icon = 1;
			name = getString(Utils.names[1]);
			break;
		case R.id.std_layout:
			icon = 2;
			name = getString(Utils.names[2]);
			break;
		case R.id.gwb_layout:
			icon = 3;
			name = getString(Utils.names[3]);
			break;
		case R.id.xlx_layout:
			icon = 4;
			name = getString(Utils.names[4]);
			break;
		case R.id.xj_layout:
			icon = 5;
			name = getString(Utils.names[5]);
			break;
		case R.id.et_layout:
			icon = 6;
			name = getString(Utils.names[6]);
			break;
		case R.id.cw_layout:
			icon = 7;
			name = getString(Utils.names[7]);
			break;
		default:
			break;
		}
		
		switch (v.getId()) {
		// For each of the two cards, a non-empty serial number is matched against device1 and then
		// device2, and the matching device takes the edited name and icon. Placeholder cards hold
		// "" and are skipped before any comparison.
		case R.id.back_layout:
			ContentValues cValues = contentValues.get(0);
			if (!cValues.getAsString("num").equals("") && (cValues.getAsString("num").equals(device1.serialNumber))) {
				device1.name = cValues.getAsString("name");
				device1.icon = cValues.getAsInteger("icon");
			} else if (!cValues.getAsString("num").equals("") && (cValues.getAsString("num").equals(device2.serialNumber))) {
				device2.name = cValues.getAsString("name");
				device2.icon = cValues.getAsInteger("icon");
			}
			
			cValues = contentValues.get(1);
			if (!cValues.getAsString("num").equals("") && (cValues.getAsString("num").equals(device1.serialNumber))) {
				device1.name = cValues.getAsString("name");
				device1.icon = cValues.getAsInteger("icon");
			} else if (!cValues.getAsString("num").equals("") && (cValues.getAsString("num").equals(device2.serialNumber))) {
				device2.name = cValues.getAsString("name");
				device2.icon = cValues.getAsInteger("icon");
			}
			
			// ContentValues is Parcelable, so the cards travel back whole under "cards" with
			// result code 1001.
			Intent intent = new Intent();
			intent.putParcelableArrayListExtra("cards", contentValues);
			setResult(1001, intent);
			finish(); 
			break;
		// Exit returns result 1002 with an empty intent and no card data.
		case R.id.exit:
			Intent intent1 = new Intent();
			setResult(1002, intent1);
			finish();
			break;
		case R.id.ys_layout:
		case R.id.qb_layout:
		case R.id.std_layout:
		case R.id.gwb_layout:
		case R.id.xlx_layout:
		case R.id.xj_layout:
		case R.id.et_layout:
		case R.id.cw_layout:
			popupWindow.dismiss();
			// Every picker row, Keys (0) included, overwrites the card at mPosition.
			ContentValues cv = contentValues.get(mPosition);
			cv.put("icon", icon);
			cv.put("name", name);
			myListAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}	
	}
	
	/**
	 * Caches a card row's child views and the TextWatcher now attached to its name field, so a
	 * recycled row can drop that watcher before it is rebound.
	 */
	static class ViewHolder {
        ImageView icon;
        EditText name;
        TextView num;
        TextWatcher watcher;
    }
	
	/**
	 * Binds each ContentValues card to a card_layout row: icon image, editable name and serial
	 * number. Name edits are written straight back into the card's ContentValues, which the back
	 * branch of onClick later reads.
	 */
	private class MyListAdapter extends BaseAdapter {
        private ArrayList<ContentValues> paras = new ArrayList<ContentValues>();
        private LayoutInflater mInflator;
        private Context mContext;
        
        public MyListAdapter(ArrayList<ContentValues> paraLists, Context context) {
        	paras = paraLists;
        	mContext = context;
            mInflator = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return paras != null ? paras.size() : 2;
        }

        @Override
        public Object getItem(int position) {
            return paras.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
			final ContentValues cValues = paras.get(position);
            ViewHolder viewHolder;
            if (view == null) {
                view = mInflator.inflate(R.layout.card_layout, null);
                viewHolder = new ViewHolder();
                viewHolder.icon  = (ImageView) view.findViewById(R.id.icon);
                viewHolder.name = (EditText) view.findViewById(R.id.name);
                viewHolder.num = (TextView) view.findViewById(R.id.number);
                view.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder)view.getTag();
            }
            // Set on every bind, so a recycled view shows this row's serial number.
            viewHolder.num.setText(cValues.getAsString("num"));
            // The stored type index selects the drawable, e.g. icon 3 shows Utils.icons[3],
            // type_gwb.
            viewHolder.icon.setImageDrawable(mContext.getResources().getDrawable(Utils.icons[cValues.getAsInteger("icon")]));
            // The row position rides on the icon's tag, so the click listener reads the row the
            // view shows at tap time rather than the row it was first created for.
            viewHolder.icon.setTag(position);
            viewHolder.icon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					 popupWindow.showAtLocation(main, Gravity.BOTTOM, 0, 0);
					 mPosition = (Integer) v.getTag();
				}
            	
            });
            // The old watcher must go before setText, since setText fires afterTextChanged and a
            // watcher left from an earlier row would overwrite that row's name with this row's.
            viewHolder.name.removeTextChangedListener(viewHolder.watcher);
            viewHolder.name.setText(cValues.getAsString("name"));
            TextWatcher nameWatcher = new TextWatcher() {
          
                @Override  
                public void afterTextChanged(Editable s) {  
                	// Each edit stores the full current text under "name" in the ContentValues
                	// captured for this bind.
                	if (s != null) {
                		if (s.toString() != null) {
                			cValues.put("name", s.toString());
                		}
                	}
                  
                }  
          
                @Override  
                public void beforeTextChanged(CharSequence s, int start,  
                        int count, int after) {  
                  
                }  
          
                @Override  
                public void onTextChanged(CharSequence s, int start,  
                        int before, int count) {  
                  
                }  
                  
            };
            // Each bind replaces the view's watcher, so a recycled EditText writes only into the
            // ContentValues of the row it shows.
            viewHolder.name.addTextChangedListener(nameWatcher);
            viewHolder.watcher = nameWatcher;
            return view;
        }
    }
}
