/*
 * Shows the main screen: a list of paired Bluetooth LE tags plus a header image for a third
 * device, all fed by BluetoothLeService, which this activity both starts and binds. Each list row
 * is a ContentValues with keys icon, name, alarm, num, battery and connectedState, and
 * DeviceAdapter draws the rows. The fields contentValues1 and contentValues2 are the rows for
 * device1 and device2, and a row whose num is empty is a placeholder. Service broadcasts change
 * these rows in place and then refresh the adapter. When a device connects before it has been set
 * up, a bottom popup asks for an icon; dismissing the popup saves that choice to the device, its
 * row and SharefMgr. The settings and detail screens report back through onActivityResult, which
 * copies device data back into the rows.
 */
package com.calraro.alger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;

import com.calraro.alger.ScrollListviewDelete.ItemClickListener;

import java.util.ArrayList;

/**
 * Serves as the ListView's ItemClickListener for row taps and as the OnClickListener for both the
 * row delete buttons and the eight choice layouts in the popup.
 */
public class MainActivity extends Activity implements ItemClickListener, OnClickListener  {

    Vibrator mVibrator ;
    private ScrollListviewDelete listviewDelete;
    private DeviceAdapter deviceAdapter;
    private View headerView;
    private LayoutInflater inflater;
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected. Because it
     * is static, every instance of this activity shares it.
     */
    public static BluetoothLeService mBluetoothLeService;
    
    /**
     * Backing list handed to DeviceAdapter and passed to SettingsActivity. Index i in this list is
     * ListView position i+1, because the header takes position 0.
     */
    private ArrayList<ContentValues> contentValues=new ArrayList<ContentValues>();
    
    private Handler mHandler = new Handler();
    
    /**
     * These two objects stay the same for the whole activity and are changed in place by the
     * broadcast handlers. A change appears on screen only if the object has been added to
     * contentValues.
     */
    private ContentValues contentValues1 = new ContentValues();
    private ContentValues contentValues2 = new ContentValues();
    /**
     * onItemClick sets this to the tapped device, or to null when no device matches, before it
     * opens DetailSettingsActivity.
     */
    public static Device device;
    private Device device1;
    private Device device2;
    private DeviceA deviceA;
    private PopupWindow popupWindow ;
    private View popupWindowView;
    /**
     * These hold the popup choice: an index into Utils.names and its string. The value -1 means
     * nothing was picked, and onDismiss then falls back to index 0. Neither is reset after a
     * dismiss, so a later popup that closes without a click reuses the last choice.
     */
    private int icon = -1;
    private String name = "";
    private View main;
    private RelativeLayout ysLayout;
    private RelativeLayout qbLayout;
    private RelativeLayout gwbLayout;
    private RelativeLayout stdLayout;
    private RelativeLayout xlxLayout;
    private RelativeLayout xjLayout;
    private RelativeLayout etLayout;
    private RelativeLayout cwLayout;
    /**
     * Set to 2 when a second new device connects while the popup is up. onDismiss then shows the
     * popup once more for that device and sets this back to 0.
     */
    private int count = 0;
    /**
     * Set true just before each showAtLocation and false in onDismiss. The receiver checks it
     * together with popupWindow.isShowing().
     */
    private boolean isPopwindowShowing = false;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title must be removed before setContentView, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        // Keeps the root view as the anchor for every popupWindow.showAtLocation call.
        main = inflater.inflate(R.layout.activity_main, null);
	    setContentView(main);		
        init();
	}
	
	@Override
	public void onBackPressed() {		
        // Back opens the home screen instead of finishing, so the receiver, the service binding
        // and the list stay alive.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
	}
    
    private void init() {		 
    	  // The receiver is registered before the service binds and before the adapter exists,
    	  // which is why its handlers check device1, device2 and deviceAdapter for null.
    	  registerBroadcasts();
          initPopupWd();
          // 设置界面
          RelativeLayout setView = (RelativeLayout) findViewById(R.id.set_layout);
          // On press the gear icon dims to 17/255 alpha (about 0.067). On release it is restored
          // and SettingsActivity opens with request code 1000, receiving the current rows.
          // Returning true consumes every event, so the view never gets a normal click.
          setView.setOnTouchListener(new OnTouchListener() {

  			@Override
  			public boolean onTouch(View view, MotionEvent event) {
  				if (event.getAction() == MotionEvent.ACTION_DOWN) {
  					RelativeLayout pl = (RelativeLayout) view;
  					pl.findViewById(R.id.set).setAlpha(17 / 255.0f);
  				} else if (event.getAction() == MotionEvent.ACTION_UP) {
  					RelativeLayout pl = (RelativeLayout) view;
  					pl.findViewById(R.id.set).setAlpha(1.0f);		
  					Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
  					intent.putParcelableArrayListExtra("cards", contentValues);
  					startActivityForResult(intent, 1000);
  				}
  				return true;
  			}

  		});
  		RelativeLayout helpView = (RelativeLayout) findViewById(R.id.help_layout);
  		// Uses the same press and release dimming as the settings view, but opens HelpActivity
  		// without expecting a result.
  		helpView.setOnTouchListener(new OnTouchListener() {

              @Override
              public boolean onTouch(View view, MotionEvent event) {
                  if (event.getAction() == MotionEvent.ACTION_DOWN) {
                      RelativeLayout pl = (RelativeLayout) view;
                      pl.findViewById(R.id.help).setAlpha(17 / 255.0f);
                  } else if (event.getAction() == MotionEvent.ACTION_UP) {
                      RelativeLayout pl = (RelativeLayout) view;
                      pl.findViewById(R.id.help).setAlpha(1.0f);                
                              Intent intent = new Intent(MainActivity.this,
                                              HelpActivity.class);
                              startActivity(intent);
                  }
                  return true;
              }
  		});
  		initService();
        listviewDelete=(ScrollListviewDelete)findViewById(R.id.listview);     
        // The header row holds the dog ImageView that the receiver changes for device 3. It takes
        // list position 0, which onItemClick skips.
        headerView = LayoutInflater.from(this).inflate(R.layout.dog, null);   
        listviewDelete.addHeaderView(headerView);
        listviewDelete.setOnItemClickListener(this);  
        
        // The list is filled after a fixed 1000 ms delay, because mBluetoothLeService is only set
        // once onServiceConnected runs. If the binding has not completed by then, the fill is
        // tried again a second later. deviceAdapter is also null until this runs, so the broadcast
        // handlers refresh the list only once it exists.
        mHandler.postDelayed(new Runnable() {
			public void run() {
				if (mBluetoothLeService == null) {
					mHandler.postDelayed(this, 1000);
					return;
				}
				device1 = mBluetoothLeService.device1;
				device2 = mBluetoothLeService.device2;
				// Placeholders are used when either device object is missing, or when both exist
				// and neither has been set up. For example, if both exist and only device2.init is
				// true, the else branch runs and adds a row for each device whose serial number is
				// not empty, whether or not it has been set up.
				if ((device1 == null || device2 == null) || 
				        (!device1.init && !device2.init)) {
					// These locals hide the fields, so the placeholders are separate objects that
					// the broadcast handlers never change. Their empty num is how onDismiss,
					// onItemClick and onActivityResult tell them apart from real rows.
					ContentValues contentValues1 = new ContentValues();
					contentValues1.put("icon", 0);
					contentValues1.put("name", getResources().getString(R.string.ys));
					contentValues1.put("alarm", 1);
					contentValues1.put("num", "");
	                contentValues1.put("battery", false);
	                contentValues1.put("connectedState", 0);
					
					ContentValues contentValues2 = new ContentValues();
					contentValues2.put("icon", 1);
					contentValues2.put("name", getResources().getString(R.string.qb));
					contentValues2.put("alarm", 1);
					contentValues2.put("num", "");
	                contentValues2.put("battery", false);
	                contentValues2.put("connectedState", 0);
					contentValues.add(contentValues1);
					contentValues.add(contentValues2);
					// Called with false while only placeholders are listed; onDismiss and onClick
					// call setFling again when the rows change.
					ListItemDelete.setFling(false);
				} else {
				    // Devices without a serial number get no row.
				    if((device1 != null) &&
                            (!"".equals(device1.serialNumber))) {
				        // The field row is filled from the device and starts as disconnected (0)
				        // until a connection broadcast arrives.
				        contentValues1.put("icon", device1.icon);
				        contentValues1.put("name", device1.name);
				        contentValues1.put("num", device1.serialNumber.toString());
				        contentValues1.put("alarm", device1.alarm);
				        contentValues1.put("battery", device1.battery);
				        contentValues1.put("connectedState", 0);
				        contentValues.add(contentValues1);
				    }
					
					if((device2 != null) &&
                            (!"".equals(device2.serialNumber))) {
					    contentValues2.put("icon", device2.icon);
	                    contentValues2.put("name", device2.name);
	                    contentValues2.put("num", device2.serialNumber.toString());
	                    contentValues2.put("alarm", device2.alarm);
	                    contentValues2.put("battery", device2.battery);
	                    contentValues2.put("connectedState", 0);
	                    contentValues.add(contentValues2);
					}
				}
				// The adapter is created only here. After this, all changes edit contentValues and
				// call notifyDataSetChanged.
				deviceAdapter = new DeviceAdapter(contentValues,
						getApplicationContext(), MainActivity.this);
				listviewDelete.setAdapter(deviceAdapter);				
			}
		}, 1000);		
	}

    private void initPopupWd() {
        popupWindowView = inflater.inflate(R.layout.type_settings, null);
        // Full width, content height and focusable, so the popup takes key input while it shows.
        popupWindow = new PopupWindow(popupWindowView,  
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.popupAnimation);   
        popupWindow.setTouchable(true); 
        popupWindow.setFocusable(true);// 设置popupWindow可获取焦点
        // An empty background drawable together with setOutsideTouchable(true) lets a touch
        // outside the popup dismiss it on older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());// 设置popupWindow背景
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new OnDismissListener() {
            // 在dismiss中恢复透明度
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
                isPopwindowShowing = false;
                Log.v("BluetoothLeService", "onDismiss");
                ContentValues cValues = null;
                Device device = null;
                // Only one device is handled per dismiss, and device1 is checked first. A device
                // qualifies when it is not yet set up and its isShowPopWindow flag was set by a
                // connection broadcast. Clearing the flag stops the next dismiss from choosing it
                // again.
                if ((device1 != null) && (!device1.init) &&
                        (device1.isShowPopWindow == true)) {
                    device = device1;
                    cValues = contentValues1;
                    device1.isShowPopWindow = false;
                    SharefMgr.saveMacAddr(MainActivity.this, "device1", device1.serialNumber);                 
                } else if ((device2 != null) && (!device2.init) &&
                        (device2.isShowPopWindow == true)) {
                    device = device2;
                    cValues = contentValues2;
                    device2.isShowPopWindow = false; 
                    SharefMgr.saveMacAddr(MainActivity.this, "device2", device2.serialNumber);
                }
                // A dismiss with no pending device only restores the alpha and clears the flag.
                if ((device == null) || (cValues == null)) {
                    return;
                }
                if(icon == -1) {
                    icon = 0;
                    name = getString(Utils.names[0]);
                }
                device.icon = icon;
                device.name = name;
                // Once init is true, later connection broadcasts for this device update its row
                // instead of opening the popup.
                device.init = true;
                
                // Two rows without a serial number are the placeholders. They are dropped before
                // the first real row is added, and a row already listed is not added again.
                if(contentValues.size() == 2 && "".equals(contentValues.get(0).getAsString("num"))){
                    contentValues.clear();
                }
                cValues.put("icon", icon);
                cValues.put("name", name);
                cValues.put("alarm", device.alarm);
                cValues.put("num", device.serialNumber.toString());
                cValues.put("battery", device.battery);
                cValues.put("connectedState", device.connectedState);
                // ContentValues.equals compares stored values, and a field row that is already in
                // the list matches itself, so it is not added a second time.
                if (!contentValues.contains(cValues)) contentValues.add(cValues);               
                deviceAdapter.notifyDataSetChanged();
                ListItemDelete.setFling(true);       
                // The device is saved under its serial number, after the mac address saved above
                // under the slot key.
                SharefMgr.saveDevice(MainActivity.this, device, device.serialNumber);
                // Example: device1 and device2 both connect before either is set up. The first
                // broadcast opens the popup and the second sets count to 2. The first dismiss
                // saves device1, sees count 2, reopens the popup and sets count to 0. The next
                // dismiss finds only device2 still pending and saves it.
                if (count == 2) {
                    isPopwindowShowing = true;
                    WindowManager.LayoutParams lp1 = getWindow().getAttributes();
                    lp1.alpha = 0.7f;
                    getWindow().setAttributes(lp1);
                    popupWindow.showAtLocation(main, Gravity.BOTTOM , 0, 0);
                    count = 0;
                }
            }
        });
        // Each of the eight choice layouts sends its click to onClick, which sets icon to 0
        // through 7 and dismisses the popup.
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
    
    private void initService() {
        // The service is started as well as bound, so it keeps running after unbindService. The
        // binder arrives later, through mServiceConnection.
        service = new Intent(this, 
                BluetoothLeService.class);
        startService(service);
            bindService(service, mServiceConnection, BIND_AUTO_CREATE);
    }
    
    private void registerBroadcasts() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("heartb_bluetooth_connection_state");
        intentFilter.addAction("bluetooth_connection_state");
        intentFilter.addAction("bluetooth_para");
        intentFilter.addAction("bluetooth_cmd");
        intentFilter.addAction("update_battery");
        intentFilter.addAction("display_cmd");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, intentFilter);
    }
    
    /**
     * The device_num extra selects the target: 1 and 2 are the list devices and 3 is the header
     * device. When the extra is missing it is read as 1.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A heartbeat sets the row's connectedState to 3 when true and to 0 when false, and
            // copies the device icon again. If the slot has no device yet, the handler returns
            // without refreshing.
            if(action.equals("heartb_bluetooth_connection_state")) {           
                if(intent.getBooleanExtra("heartb_bluetooth_connection_state",
                        false)) {
                	if(intent.getIntExtra("device_num",1) == 1)
                    {
                		if(device1 == null)
                		{
                			return;
                		}
                		contentValues1.put("icon", device1.icon);
                		contentValues1.put("connectedState", 3);
                    }
                    else if (intent.getIntExtra("device_num", 1) == 2) {
                        if(device2 == null) {
                            return;
                        }                      
                    	contentValues2.put("icon", device2.icon);
    					contentValues2.put("connectedState", 3);
                    }
                } else {
                    if(intent.getIntExtra("device_num",1) == 1) {
                        if(device1 == null) {
                            return;
                        }                      
                    	contentValues1.put("icon", device1.icon);
						contentValues1.put("connectedState", 0);
                    }
                    if (intent.getIntExtra("device_num", 1) == 2) {
                        if(device2 == null) {
                            return;
                        }                      
                    	 contentValues2.put("icon", device2.icon);
							contentValues2.put("connectedState", 0);
                    }
                }
                if (deviceAdapter != null) deviceAdapter.notifyDataSetChanged();
                
            } else if(action.equals("bluetooth_connection_state")) {           
                if(intent.getBooleanExtra("bluetooth_connection_state", false)) {
                    // For device 3 the header image is the only thing that changes:
                    // R.drawable.alger when connected and alger_no when disconnected. The device's
                    // icon field is overwritten with that drawable id.
                    if (intent.getIntExtra("device_num", 1) == 3) {
                        deviceA = mBluetoothLeService.deviceA;
                        deviceA.icon = R.drawable.alger;
                        ImageView dog = (ImageView) headerView.findViewById(R.id.dog);
                        dog.setImageDrawable(getResources().getDrawable(deviceA.icon));
                        if (deviceAdapter != null) deviceAdapter.notifyDataSetChanged();
                        return;
                    }
                    Device device = null;        
                    ContentValues cv = null;
                    Log.i("1028", "device_num =" +intent.getIntExtra("device_num",1));
                    if(intent.getIntExtra("device_num", 1) == 1) {
                    	// device1 is read from the service again on each connect, so this activity
                    	// holds whatever object the service now has. isShowPopWindow marks the
                    	// device as pending for onDismiss.
                    	device1 = mBluetoothLeService.device1;                       
                        device = device1;
                        cv = contentValues1;
                        device1.isShowPopWindow = true;
                      Log.i("1028", "main activity  device 1 sn= "+device1.serialNumber+",init ="+device1.init+",address="+device1.macAddr);
                    } else if (intent.getIntExtra("device_num", 1) == 2) {
                        Log.v("BluetoothLeService", "mainactivity device_num = 2");
                    	device2 = mBluetoothLeService.device2;                       
                        device = device2;
                        cv = contentValues2;
                        device2.isShowPopWindow = true;
                        Log.i("1028", "main activity device 2 sn= "+device2.serialNumber+",init ="+device2.init+",address="+device2.macAddr);
                    }
                    // A device already set up just gets its row updated. Otherwise the icon popup
                    // opens.
                    if (device.init) {
                    	Log.i("1028", "device_num12 =" +intent.getIntExtra("device_num",1));
                    	cv.put("icon", device.icon);
                        cv.put("connectedState", device.connectedState);
                        if (deviceAdapter != null) deviceAdapter.notifyDataSetChanged();
                    } else {
                        // 弹出框
                        if ((MainActivity.this.isPopwindowShowing) ||
                                (MainActivity.this.popupWindow.isShowing())) {
                        	Log.i("1028", "device_num2 =" +intent.getIntExtra("device_num",1));
                            // The same serial number on both slots means the same physical device,
                            // so no second popup is queued.
                            if ((device1 != null) && (device2 != null) && (!"".equals(device2.serialNumber)) && 
                                    (device2.serialNumber.equals(device1.serialNumber))) {
                                return;
                            }
                            // Queues a second showing of the popup, which onDismiss opens after it
                            // saves the first device.
                            count = 2;
                        }
                        Log.i("1028", "device_num3 =" +intent.getIntExtra("device_num",1));
                        MainActivity.this.isPopwindowShowing = true;
                        // The window is dimmed while the popup shows, as in the count path of
                        // onDismiss.
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 0.7f;
                        getWindow().setAttributes(lp);
                        MainActivity.this.popupWindow.showAtLocation(MainActivity.this.
                                main, Gravity.BOTTOM , 0, 0);
                    }               
                } else {
                	 if(intent.getIntExtra("device_num",1) == 3)
                     {
                         deviceA = mBluetoothLeService.deviceA;
                         deviceA.icon = R.drawable.alger_no;
                         ImageView dog = (ImageView) headerView.findViewById(R.id.dog);
 						dog.setImageDrawable(getResources().getDrawable(
 								deviceA.icon));
                         if (deviceAdapter != null) deviceAdapter.notifyDataSetChanged();
                        	 return;
                     }
                    // Two plain ifs, so only the slot named in device_num is reset to disconnected
                    // (0). A slot with no device returns without a refresh.
                    if(intent.getIntExtra("device_num",1) == 1) {
                        if(device1 == null) {
                            return;
                        }                      
                        contentValues1.put("icon", device1.icon);
                        contentValues1.put("connectedState", 0);
                    }
                    if (intent.getIntExtra("device_num", 1) == 2) {
                        if(device2 == null) {
                            return;
                        }                      
                    	contentValues2.put("icon", device2.icon);
                        contentValues2.put("connectedState", 0);
                    }
                    if (deviceAdapter != null) deviceAdapter.notifyDataSetChanged();
                }               
            } else if(action.equals("update_battery")) {
                // Copies the battery value the service stored on the device into the row, then
                // refreshes the list.
                if(intent.getIntExtra("device_num",1) == 1) {                   
                    if(device1 == null) {
                        return;
                    }

                    contentValues1.put("battery", device1.battery);
                    
                } else if (intent.getIntExtra("device_num",1) == 2) {
                    if(device2 == null) {
                        return;
                    }                      
                    contentValues2.put("battery", device2.battery);
                }
                if (deviceAdapter != null) deviceAdapter.notifyDataSetChanged();
            } else if (action.equals("display_cmd")) {
                if(intent.getIntExtra("device_num",1) == 1) {
                    intent.getByteExtra("cmd", (byte) 1);
                } else if (intent.getIntExtra("device_num",1) == 2) {
                    intent.getByteExtra("cmd", (byte) 1);                    
                }
            } else if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                Log.v("BluetoothLeService", "BluetoothAdapter.ACTION_STATE_CHANGED");
                // When the extra is missing the state is read as STATE_OFF. When Bluetooth turns
                // off, the service stops its LE scan.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (state == BluetoothAdapter.STATE_OFF) {
                    Log.v("BluetoothLeService", "BluetoothAdapte STATE_OFF scanLeDevice");
                    mBluetoothLeService.scanLeDevice(false);
                }
            }
            
        }
    };
    
    
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).
                    getService();
            // If the service cannot initialize Bluetooth, the activity closes.
            if (!mBluetoothLeService.initialize()) {
                Log.e("mainactivity", "Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            // The service was also started, so it is stopped here explicitly. Unbinding alone
            // would not stop it.
            stopService(service);
        }
    };
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Log.v("MainActivity ", "on destroy!");
        // The receiver is unregistered and the service unbound, but the service is not stopped, so
        // as a started service it keeps running.
        unregisterReceiver(mReceiver);
    	unbindService(mServiceConnection);
    }
    
	/**
	 * The same Intent is used by startService, bindService and the stopService in
	 * onServiceDisconnected.
	 */
	private Intent service;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// When settings returns 1001, each real row is matched to device1 or device2 by serial
		// number. Its name and icon are copied from that device and the device is saved.
		// Placeholders have an empty num, so they are skipped.
		if ((requestCode == 1000) && (resultCode == 1001)) {
			for(int i = 0; i < contentValues.size(); i++){
				ContentValues cValues = contentValues.get(i);
				if((cValues != null) && (!cValues.getAsString("num").equals(""))) {
					if((device1 != null) &&
							(cValues.getAsString("num").equals(device1.serialNumber))) {
						cValues.put("name", device1.name);
						cValues.put("icon", device1.icon);
						SharefMgr.saveDevice(this, device1, device1.serialNumber);
					}else if((device2 != null) &&
							(cValues.getAsString("num").equals(device2.serialNumber))) {
						cValues.put("name", device2.name);
						cValues.put("icon", device2.icon);
						SharefMgr.saveDevice(this, device2, device2.serialNumber);
					}
					
				}
			}
			deviceAdapter.notifyDataSetChanged();
		} else if ((requestCode == 2000) && (resultCode == 2001)){
			String serialNumber = intent.getStringExtra("serialNumber");
			if((serialNumber == null) || (serialNumber.equals(""))) {
				// 传过来的serialNumber从未赋值，什么也不做
			} else {
				Device device = getDeviceBySerialNumber(serialNumber);
				ContentValues cValues = contentValues.get(0);
				if((device != null) && (cValues !=  null) &&
						(cValues.getAsString("num").equals(device.serialNumber))) {
					device.updatAlarm();
					cValues.put("alarm", device.alarm);
					cValues.put("connectedState", device.connectedState);

				}
				if(contentValues.size() == 2){
					ContentValues cValues1 = contentValues.get(1);
					if((device != null) && 
										(cValues1 != null) &&
										(cValues1.getAsString("num").equals(device.serialNumber))) {
						device.updatAlarm();
						cValues1.put("alarm", device.alarm);
						cValues1.put("connectedState", device.connectedState);
					}
				}
				deviceAdapter.notifyDataSetChanged();
			}
			SharefMgr.saveDevice(this, device, device.serialNumber);
		}else if ((requestCode == 1000) && (resultCode == 1002)){
			// Result code 1002 from settings closes this activity.
			finish();
		}
		
	}

	@Override
	public void onItemClick(int position) {
		if(position == 0) {
			// 点击狗的部分，什么也不做
		} else {
			// Subtracts 1 for the header, so ListView position 2 reads contentValues.get(1).
			ContentValues cValues = contentValues.get(position-1);
			 Log.i("1028", "onItemClick1 cValues="+cValues.getAsString("num"));
			 Log.i("1028", "onItemClick1 device1="+device1);
			 Log.i("1028", "onItemClick1 device2="+device2);
			// A device matches only if its serial number is not empty and equals the row's num. A
			// placeholder has an empty num, so tapping it returns here without opening the detail
			// screen.
			if(((device1 != null) && (cValues != null) &&
										(device1.serialNumber.equals("") == false) &&
										(cValues.getAsString("num").equals(device1.serialNumber)))) {
				 Log.i("1028", "onItemClick2 device2=");
				device = device1;
			}else if(((device2 != null) && (cValues != null) &&
										(device2.serialNumber.equals("") == false) &&
										(cValues.getAsString("num").equals(device2.serialNumber)))){
				Log.i("1028", "onItemClick3 device2=");
				device = device2;
			} else {
				Log.i("1028", "onItemClick4 device2=");
				device = null;
				return;
			}
			
			Intent intent = new Intent(this, DetailSettingsActivity.class);
			// Request code 2000 is the one onActivityResult checks for alarm updates.
			startActivityForResult(intent, 2000);
		}
	}
	
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDelete:
            	Log.i("1028", "btndle sn=");
                // The tag holds the index into contentValues with no header offset, so it is used
                // directly with get and remove.
                int position = (Integer) v.getTag();
                Device device = null;
                ContentValues cValues = contentValues.get(position);
                if((device1 != null) && (cValues != null) &&
                        (cValues.getAsString("num").equals(device1.serialNumber))) {
                	device = device1;
                    // Closes the device, clears init so a later connect shows the popup again, and
                    // removes the serial number stored under the slot key.
                    device1.closeDevice();
                    device1.init = false;
                    SharefMgr.removeExistsSerialNumber(getApplicationContext(),
                            "device1");
                } else if ((device2 != null) && (cValues != null) &&
                        (cValues.getAsString("num").equals(device2.serialNumber))){
                	device = device2;
                    device2.closeDevice();
                    device2.init = false;
                    SharefMgr.removeExistsSerialNumber(getApplicationContext(),
                            "device2");
                }else{
                	return;
                }
                Log.i("1028", "btndle sn="+device.serialNumber);
                // Restarts the service's LE scan so the now free slot can be filled again.
                mBluetoothLeService.scanLeDevice(true, true);
                contentValues.remove(position);
                // removeDeviceData needs the serial number, so it must run before serialNumber is
                // cleared on the next line.
                SharefMgr.removeDeviceData(MainActivity.this, device.serialNumber);
                device.serialNumber = "";
                // Once the last real row is removed, the two placeholders come back exactly as in
                // the first fill, and swiping is turned off again.
                if (contentValues.size() == 0) {
                    ContentValues contentValues1 = new ContentValues();
                    contentValues1.put("icon", 0);
                    contentValues1.put("name", getResources().getString(R.string.ys));
                    contentValues1.put("alarm", 1);
                    contentValues1.put("num", "");
                    contentValues1.put("battery", false);
                    contentValues1.put("connectedState", 0);
                    
                    ContentValues contentValues2 = new ContentValues();
                    contentValues2.put("icon", 1);
                    contentValues2.put("name", getResources().getString(R.string.qb));
                    contentValues2.put("alarm", 1);
                    contentValues2.put("num", "");
                    contentValues2.put("battery", false);
                    contentValues2.put("connectedState", 0);
                    contentValues.add(contentValues1);
                    contentValues.add(contentValues2);
                    ListItemDelete.setFling(false);
                }
                DeviceAdapter.ItemDeleteReset();
                deviceAdapter.notifyDataSetChanged();
                break;
                
            // Each choice sets the index into Utils.names and the matching string. The dismiss
            // after the switch runs onDismiss, which applies them.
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
        // Runs for every click, including a delete button. For a popup choice, this dismiss is
        // what saves the choice through onDismiss.
        popupWindow.dismiss();
	  }
	
	/**
	 * Returns null for a null or empty serial number, or when neither device matches. device1 is
	 * checked first.
	 */
	public Device getDeviceBySerialNumber(String serialNumber) {
		Device device = null;
		if((serialNumber != null) && (!serialNumber.equals(""))){
			if((device1 != null ) && 
					(serialNumber.equals(device1.serialNumber))) {
				device = device1;
			}else if((device2 != null )&& 
					(serialNumber.equals(device2.serialNumber))){
				device = device2;
			}
		}
		return device;
	}
}
