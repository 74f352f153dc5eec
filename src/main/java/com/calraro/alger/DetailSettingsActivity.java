/*
 * Shows and edits the settings of the one Device that MainActivity.device points to, writing each
 * change straight into that shared object rather than saving it here. onCreate inflates the
 * layout, init binds views and registers the Bluetooth receiver, and initData copies the device's
 * fields into the widgets, or finishes at once when there is no device. Clicks, seek bars and the
 * switch then update device fields; changes to the schedule call device.updatAlarm so its alarm
 * state follows the new window. Popups for the tune and the times share one popupWindow field.
 * Leaving by back returns result code 2001 with the device's serial number.
 */
package com.calraro.alger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import com.calraro.alger.ShSwitchView.OnSwitchStateChangeListener;

import net.simonvt.numberpicker.NumberPicker;
import net.simonvt.numberpicker.NumberPicker.OnValueChangeListener;

/**
 * One instance handles clicks, seek bar moves, switch changes and touches for all its views, so
 * each callback tells its source apart by view id.
 */
public class DetailSettingsActivity extends Activity implements OnClickListener, OnSeekBarChangeListener, OnSwitchStateChangeListener, OnTouchListener{
	
	private View main ;
	private LayoutInflater inflater;
	
	private RelativeLayout back, help;
	private ImageView switch1, location, search;
	private ImageView icon;
	private TextView title;
	
	private LinearLayout seekbarLayout;
	private SeekBar soundSeekBar, distanceSeekBar;
	private TextView distanceContent;
	private TextView music;
	
	private LinearLayout switchbarLayout;
	private ShSwitchView techSwitch;
	private TextView time1, time2;
	private TextView day1, day2, day3, day4, day5, day6, day7;
	
	private AudioManager audioMgr;		//AudioManager 对象
	/**
	 * Same object as MainActivity.device, so every change made on this screen is seen wherever
	 * that device is used.
	 */
	private Device device;

	Vibrator mVibrator;
	
	ShakeListener mShakeListener = null;


    private ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
    
	private PopupWindow popupWindow;
	private View musicView;
	private NumberPicker musicPicker;
	/**
	 * Index of the tune being scrolled in the music picker; it reaches device.music only when OK
	 * is pressed.
	 */
	private  int newMusic = 0;

	/**
	 * Picker state shared with settime's listeners: hour is the hour itself, but minute is an
	 * index into mins, not a count of minutes.
	 */
	int hour = 21, minute = 0;

	/**
	 * The index equals the hour, so hours[7] is "07".
	 */
	private String[] hours = { "00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18",
			"19", "20", "21", "22", "23" };

	/**
	 * Index i stands for i * 5 minutes, so a stored minute value m is shown as mins[m / 5].
	 */
	private String[] mins = { "00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55" };

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	    main = inflater.inflate(R.layout.detail_settings, null);  
	    setContentView(main);
	    
	    // initData needs the views that init looks up, so the order matters.
	    init();
	    initData();
	}
	

	private void init(){
		// The receiver is registered before initData can finish the activity, so the unregister in
		// onDestroy always has a matching registration.
		registerBroadcasts();
		back = (RelativeLayout) findViewById(R.id.back_layout);
		back.setOnClickListener(this);
		back.setOnTouchListener(this);
		
		help = (RelativeLayout) findViewById(R.id.help_layout);
		help.setOnClickListener(this);
		help.setOnTouchListener(this);
		
		switch1 = (ImageView) findViewById(R.id.switch1);
		switch1.setTag("0");
		switch1.setOnClickListener(this);
		switch1.setOnTouchListener(this);
		
		location = (ImageView) findViewById(R.id.location);
		location.setOnClickListener(this);
		location.setOnTouchListener(this);
		
		search = (ImageView) findViewById(R.id.search);
		search.setOnClickListener(this);
		search.setOnTouchListener(this);
		
		icon = (ImageView) findViewById(R.id.icon);
		
		title = (TextView) findViewById(R.id.title);
		
		seekbarLayout = (LinearLayout) findViewById(R.id.seekbar_layout);
		soundSeekBar = (SeekBar) seekbarLayout.findViewById(R.id.seekbar);
		music = (TextView) seekbarLayout.findViewById(R.id.music);
		music.setOnClickListener(this);
		
		distanceSeekBar = (SeekBar) seekbarLayout.findViewById(R.id.seekbar2);
		distanceContent = (TextView) seekbarLayout.findViewById(R.id.unit); 
		
		switchbarLayout = (LinearLayout) findViewById(R.id.switchbar_layout);
		techSwitch = (ShSwitchView) switchbarLayout.findViewById(R.id.switch_view);
		techSwitch.setOn(true);
		
		time1 = (TextView) switchbarLayout.findViewById(R.id.time1);
		time2 = (TextView) switchbarLayout.findViewById(R.id.time2);
		time1.setOnClickListener(this);
		time2.setOnClickListener(this);
		
		day1 = (TextView) switchbarLayout.findViewById(R.id.day1);
		day2 = (TextView) switchbarLayout.findViewById(R.id.day2);
		day3 = (TextView) switchbarLayout.findViewById(R.id.day3);
		day4 = (TextView) switchbarLayout.findViewById(R.id.day4);
		day5 = (TextView) switchbarLayout.findViewById(R.id.day5);
		day6 = (TextView) switchbarLayout.findViewById(R.id.day6);
		day7 = (TextView) switchbarLayout.findViewById(R.id.day7);
		day1.setOnClickListener(this);
		day2.setOnClickListener(this);
		day3.setOnClickListener(this);
		day4.setOnClickListener(this);
		day5.setOnClickListener(this);
		day6.setOnClickListener(this);
		day7.setOnClickListener(this);
	}
	
	private void initData(){
		device = MainActivity.device;

		// With no device there is nothing to show or edit, so the screen closes instead of failing
		// on the null fields below.
		if(device == null){
			finish();
			return;
		}
		
		// The tag mirrors the enabled state as "1" or "0"; onClick reads it to decide whether the
		// close command may be sent.
		if(device.switchButton){
			switch1.setImageDrawable(getResources().getDrawable(R.drawable.switch_button));
			switch1.setTag("1");
		}else{
			switch1.setImageDrawable(getResources().getDrawable(R.drawable.switch_button_no));
			switch1.setTag("0");
		}
		
		if(device.search){
			search.setImageDrawable(getResources().getDrawable(R.drawable.find_button));
			search.setTag("1");
		}else{
			search.setImageDrawable(getResources().getDrawable(R.drawable.find_button_no));
			search.setTag("0");
		}
		// device.icon and device.music are used as indexes into the Utils arrays and must lie in
		// their bounds.
		icon.setImageDrawable(getResources().getDrawable(Utils.icons[device.icon]));
		
		title.setText(device.name);  
		
		soundSeekBar.setMax(100);
		soundSeekBar.setProgress(device.sound);
		soundSeekBar.setOnSeekBarChangeListener(this);
		music.setText(Utils.musicName[device.music]);
		
		// Progress 0..30 maps to a shown distance of progress + 20, that is 20..50; the defaults
		// 15 and 35 in Device follow that rule.
		distanceSeekBar.setMax(30);
		distanceSeekBar.setProgress(device.distance);
		distanceSeekBar.setOnSeekBarChangeListener(this);
		
		distanceContent.setText(getString(R.string.unit, device.distanceContent));

		techSwitch.setOn(device.techSwitch);
		techSwitch.setOnSwitchStateChangeListener(this);
		
		// Minutes are turned into a mins index, so fromHour 5 and fromMin 25 show as "05:25".
		time1.setText(hours[device.fromHour] + ":" + mins[device.fromMin / 5]);
		time2.setText(hours[device.toHour] + ":" + mins[device.toMin / 5]);
		// day1 to day6 use day[1] to day[6], and day7 uses day[0], matching Device.isAlarm, where
		// index 0 is Sunday; enabled days are drawn opaque green and others faint.
		day1.setTextColor(device.day[1] ? 0xff00ff00 : 0x33000000);
		day2.setTextColor(device.day[2] ? 0xff00ff00 : 0x33000000);
		day3.setTextColor(device.day[3] ? 0xff00ff00 : 0x33000000);
		day4.setTextColor(device.day[4] ? 0xff00ff00 : 0x33000000);
		day5.setTextColor(device.day[5] ? 0xff00ff00 : 0x33000000);
		day6.setTextColor(device.day[6] ? 0xff00ff00 : 0x33000000);
		day7.setTextColor(device.day[0] ? 0xff00ff00 : 0x33000000);
	}
	
	private void registerBroadcasts(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("bluetooth_connection_state");
		filter.addAction("bluetooth_para");
		registerReceiver(mReceiver, filter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerBroadcasts in init; without it the receiver would outlive the
		// activity.
		unregisterReceiver(mReceiver);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of the key is handled, so a held key does not repeat it; it returns
		// the same result as the back button in onClick.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			intent.putExtra("serialNumber", device.serialNumber);
			setResult(2001, intent);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_layout:
			Intent intent = new Intent();
			intent.putExtra("serialNumber", device.serialNumber);
			setResult(2001, intent);
			finish();
			break;
		case R.id.help_layout:
			startActivity(new Intent(this, HelpActivity.class));
			break;
		case R.id.switch1:
			// This button only turns the device off: when it is enabled and tagged "1" it sends
			// the close command and greys itself out; turning it back on happens only through the
			// connection broadcast.
			if(!device.switchButton)
				break;
			if("1".equals(v.getTag())){
				device.closeDevice();
				v.setTag("0");
				device.switchButton = false;
				switch1.setImageDrawable(getResources().getDrawable(R.drawable.switch_button_no));
			}
			break;
		case R.id.location:
			Intent intent1 = new Intent(this, MapActivity.class);
			// With connectedState 3 the map gets the marker "current_loc" for both coordinates;
			// otherwise it gets the last stored lat and lon, and an empty value shows a toast and
			// opens no map.
			if(device.connectedState == 3){
				intent1.putExtra("lon", "current_loc");
				intent1.putExtra("lat", "current_loc");
				Log.i("loc", "显示当前位置");
			} else {
				if (TextUtils.isEmpty(device.lon) || TextUtils.isEmpty(device.lat)) {
					Toast.makeText(this, getResources().getString(R.string.empty_map), 1000).show();
					break;
				}
				intent1.putExtra("lon", device.lon);
				intent1.putExtra("lat", device.lat);
				Log.i("loc", "显示上一次断开位置");
			}
			
			startActivity(intent1);
			break;
		case R.id.search:
			if(!device.search)
				break;
			// Sent only while search is enabled, which the connection broadcast sets and clears.
			device.writeBluetoothGattCharacteristic(new byte[]{0x02, 0x01});
			break;
		case R.id.music:
			setMusic(device.music);
			break;
		case R.id.time1:
			settime(1);
			break;
		case R.id.time2:
			settime(2);
			break;
		case R.id.day1:
			// Flips the flag for that weekday and redraws its color; the schedule is not
			// recalculated until updatAlarm next runs.
			device.day[1] = device.day[1] ? false : true;
			day1.setTextColor(device.day[1] ? 0xff00ff00 : 0x33000000);
			break;
		case R.id.day2:
			device.day[2] = device.day[2] ? false : true;
			day2.setTextColor(device.day[2] ? 0xff00ff00 : 0x33000000);
			break;
		case R.id.day3:
			device.day[3] = device.day[3] ? false : true;
			day3.setTextColor(device.day[3] ? 0xff00ff00 : 0x33000000);
			break;
		case R.id.day4:
			device.day[4] = device.day[4] ? false : true;
			day4.setTextColor(device.day[4] ? 0xff00ff00 : 0x33000000);
			break;
		case R.id.day5:
			device.day[5] = device.day[5] ? false : true;
			day5.setTextColor(device.day[5] ? 0xff00ff00 : 0x33000000);
			break;
		case R.id.day6:
			device.day[6] = device.day[6] ? false : true;
			day6.setTextColor(device.day[6] ? 0xff00ff00 : 0x33000000);
			break;
		case R.id.day7:
			device.day[0] = device.day[0] ? false : true;
			day7.setTextColor(device.day[0] ? 0xff00ff00 : 0x33000000);
			break;
		default:
			break;
		}

	}
	
	/**
	 * num is the index of the current tune and must lie within 0..4, the range of the five picker
	 * labels; newMusic holds the scrolled value and is copied into device.music only on OK.
	 */
	private void setMusic(int num){
		String musics[] = {getResources().getString(R.string.mlbq), getResources().getString(R.string.qkjl), getResources().getString(R.string.qx), 
				getResources().getString(R.string.sqy), getResources().getString(R.string.zdy) };  
		
		musicView = LayoutInflater.from(this).inflate(R.layout.music_picker, null);  
		musicPicker = (NumberPicker) musicView.findViewById(R.id.music_picker); 
   
		// The last argument makes the popup focusable, so it takes key and touch input while
		// shown.
		popupWindow = new PopupWindow(musicView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.popupAnimation);
		musicPicker.setFocusable(true);
		musicPicker.setFocusableInTouchMode(true);
		// newMusic starts at num, so pressing OK without scrolling keeps the tune.
		newMusic = num;
		musicPicker.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				newMusic = newVal;
			}
		});
		// 显示一组数据
		musicPicker.setDisplayedValues(musics);
		musicPicker.setMinValue(0);
		musicPicker.setMaxValue(musics.length - 1);
		// Set after the bounds so the start value falls within 0..4; a num outside that range
		// would not be shown as given.
		musicPicker.setValue(num);

		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		// With a background set and outside touches allowed, a tap outside the popup dismisses it,
		// which also runs the dismiss listener below.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				final LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1.0f;
				getWindow().setAttributes(lp);
			}
		});
		final LayoutParams lp = getWindow().getAttributes();
		// Dims the activity behind the popup; the dismiss listener sets alpha back to 1.0 however
		// the popup closes.
		lp.alpha = 0.7f;
		getWindow().setAttributes(lp);
		popupWindow.showAtLocation(main, Gravity.BOTTOM, 0, 0);

		TextView cancelView = (TextView)musicView.findViewById(R.id.cancel);
		TextView okView = (TextView)musicView.findViewById(R.id.ok);
		
		cancelView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
			}
		});
		okView.setOnClickListener(this);
		// A view keeps one click listener, so this one replaces the one set just above and is the
		// one that runs.
		okView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
				device.music = newMusic;
				music.setText(Utils.musicName[device.music]);
			}
		});
		
	}
	
	private void settime(final int num){
		View timeView = LayoutInflater.from(this).inflate(R.layout.time_picker, null);  
		NumberPicker hourPicker, minPicker;
		// Loads the start or end time, by num, into the shared picker state; for example toMin 30
		// gives minute index 6.
		hour = num == 1 ? device.fromHour : device.toHour;
		minute = (num == 1 ? device.fromMin : device.toMin) / 5;
		hourPicker = (NumberPicker) timeView.findViewById(R.id.hour_picker);
		minPicker = (NumberPicker) timeView.findViewById(R.id.minute_picker);
		
		hourPicker.setFocusable(true);
		hourPicker.setFocusableInTouchMode(true);
		hourPicker.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				hour = newVal;
			}
		});
		// 显示一组数据
		hourPicker.setDisplayedValues(hours);
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(hours.length - 1);
		hourPicker.setValue(hour);

		minPicker.setFocusable(true);
		minPicker.setFocusableInTouchMode(true);
		minPicker.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				minute = newVal;
			}
		});
		// 显示一组数据
		minPicker.setDisplayedValues(mins);
		minPicker.setMinValue(0);
		minPicker.setMaxValue(mins.length - 1);
		minPicker.setValue(minute);

		
		TextView cancelView = (TextView)timeView.findViewById(R.id.cancel);
		TextView okView = (TextView)timeView.findViewById(R.id.ok);
		
		cancelView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
			}
		});
		okView.setOnClickListener(this);
		okView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
				// Turns the picked index back into minutes, so index 6 gives 30.
				int min = minute * 5;
				int h = hour;
				if(num == 1 ){
					// Keeps the start no later than the end: picking a start of 08:30 while the
					// end is 07:00 moves the end to 08:30 as well; the num == 2 branch does the
					// same for the start.
					if((h > device.toHour) || ((h == device.toHour) && (min > device.toMin))){
						device.toHour = h;
						device.toMin = min;
					}
					device.fromHour = h;
					device.fromMin = min;
				}else if(num == 2){
					if((h < device.fromHour) || ((h == device.fromHour) && (min < device.fromMin))){
						device.fromHour = h;
						device.fromMin = min;
					}
					device.toHour = h;
					device.toMin = min;
				}
				
				// Recomputes device.alarm from the new window and the current time.
				device.updatAlarm();
				time1.setText(hours[device.fromHour] + ":" + mins[device.fromMin / 5]);
				time2.setText(hours[device.toHour] + ":" + mins[device.toMin / 5]);
				
			}
		});
		
		
		// Created after the listeners above, but those read the popupWindow field only when
		// clicked, so Cancel and OK dismiss this new popup.
		popupWindow = new PopupWindow(timeView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.popupAnimation);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				final LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1.0f;
				getWindow().setAttributes(lp);
			}
		});
		final LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.7f;
		getWindow().setAttributes(lp);
		popupWindow.showAtLocation(main, Gravity.BOTTOM, 0, 0);
		
	}
	
	
	/**
	 * Reacts to connection changes by enabling or greying out the switch and search buttons and
	 * their flags.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(action.equals("bluetooth_connection_state")){
				int device_num = intent.getIntExtra("device_num", -1);

				// device_num 1 or 2 selects the service's device slot, and the shown device is
				// compared to it by identity; a broadcast for the other device is ignored.
				if((device_num == 1 && device == MainActivity.mBluetoothLeService.device1) 
						|| (device_num == 2 && device == MainActivity.mBluetoothLeService.device2)){
					boolean connectState = intent.getBooleanExtra("bluetooth_connection_state", false);
					if(connectState){
						device.switchButton = true;
						device.search = true;
						switch1.setImageDrawable(getResources().getDrawable(R.drawable.switch_button));
						switch1.setTag("1");

						search.setImageDrawable(getResources().getDrawable(R.drawable.find_button));
						search.setTag("1");
					}else{
						device.switchButton = false;
						device.search = false;
						switch1.setImageDrawable(getResources().getDrawable(R.drawable.switch_button_no));
						switch1.setTag("0");
	
						search.setImageDrawable(getResources().getDrawable(R.drawable.find_button_no));
						search.setTag("0");
					}
				}
			}
		}
	};
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean arg2) {
		// Volume progress is stored as is, 0..100.
		if(seekBar.getId() == R.id.seekbar){
			device.sound = progress;
				
		}else if(seekBar.getId() == R.id.seekbar2){
			device.distance = progress;
			// Example: progress 15 stores distance 15 and a shown value of 35.
			device.distanceContent = progress + 20;
			distanceContent.setText(getString(R.string.unit, device.distanceContent));
			
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
		
	}
	@Override
	public void onStopTrackingTouch(SeekBar arg0) {

	}
	
	@Override
	public void onSwitchStateChange(boolean isOn) {
		// Turning the switch off makes updatAlarm set alarm to 0; turning it on makes it 1 or 2 by
		// the schedule.
		device.techSwitch = isOn;
		device.updatAlarm();
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Dims the touched view while it is held and restores it when released.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			v.setAlpha(0.3f);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			v.setAlpha(1.0f);
		}
		// Returning false leaves the event unconsumed, so the view's click listener still runs.
		return false;
	}

}
