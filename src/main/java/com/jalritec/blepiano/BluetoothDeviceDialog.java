/*
 * A dialog that scans for Bluetooth devices, lists them, connects to the one the user picks and
 * then relays piano commands from the host activity. onCreate sets up the finder and connect
 * proxy, builds the views and starts a scan. The finder callbacks fill beanArrayList and switch
 * between the loading, list and empty panels. A row tap or connectMac asks the proxy to connect,
 * and the connect callbacks create or drop mDevice, save or clear the stored name and MAC, and
 * report to ConnectorListener with an ErrorType ordinal. onDestroy is a plain public method, so
 * the owner must call it to detach and disconnect.
 */
package com.jalritec.blepiano;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welranix.piano.BluetoothConnectProxy;
import com.welranix.piano.BluetoothDeviceFinder;
import com.welranix.piano.BluetoothListenerInterface;
import com.eldetia.coolbass.R;

import java.util.ArrayList;

/**
 * 蓝牙连接界面
 */
@SuppressLint("NewApi")
public class BluetoothDeviceDialog extends Dialog implements BluetoothListenerInterface.BluetoothConnectListener, PianoDevice.PianoDeviceAttrListener{
	
	/**
	 * Receives onJConnected on connect and onJDisconnected with an ErrorType ordinal on failure or
	 * loss. It may be null, and every call site checks for that.
	 */
	public ConnectorListener mListener;
	
	/**
	 * Set only in onDeviceConnected and reset to null on disconnect, loss or failure. Every
	 * forwarding method checks it first, so calls made while it is null do nothing.
	 */
	private PianoDevice mDevice = null;
	
	/**
	 *  The Devices found by discovery
	 */
	private ArrayList<Bean> beanArrayList;
	
	/**
	 * mBluetoothFinder : get the Devices Info
	 */
	private BluetoothDeviceFinder mBluetoothFinder;
	
	/**
	 * mBtConnectManager : we can use the object to connect devices
	 */
	private BluetoothConnectProxy mBtConnectManager;

	/**
	 * view_info shows the connected device, view_scan the result list, view_loading a running scan
	 * and view_empty a finished scan with no results. The callbacks change their visibility so
	 * that normally one main panel is shown.
	 */
	private View view_info;
	private View view_scan;
	private View view_loading;
	private View view_empty;
	
	private BaseAdapter mAdapter;

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_DEVICE_NAME = 2;
	public static final int MESSAGE_TOAST = 3;

	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Intent request codes
	public static final int REQUEST_ENABLE_BT = 1;

	/**
	 * Used for toasts and to start the enable-Bluetooth request, so the result with
	 * REQUEST_ENABLE_BT arrives in that activity's onActivityResult.
	 */
	private Activity mActivity;

	/**
	 * Only stores its arguments. No Bluetooth objects exist until onCreate runs.
	 */
	public BluetoothDeviceDialog(Context context, Activity parentActivity, ConnectorListener listener) {
		super(context, R.style.MyAlertDialog);
		this.mActivity = parentActivity;
		this.mListener = listener;
	}
	
	/**
	 * Marks the device as not alive and turns every key light off. resume only restores the alive
	 * flag, not the lights.
	 */
	public void pause() {
		if (mDevice != null) {
			mDevice.setAlive(false);
			mDevice.onAllKeyAdded(false);
		}
	}
	
	public void resume() {
		if (mDevice != null) { 
			mDevice.setAlive(true);
		}
	}
	
	/**
	 * Falls back to 0.025 while no device is connected.
	 */
	public float standardWaterflowLightOnTime() {
		return mDevice != null ?
				mDevice.waterFlowTime : 0.025f;
 	}
	
	/**
	 * Returns -1 when no device is connected. Otherwise it requests a key-count read and returns
	 * whatever mDevice.keyNum holds at that moment.
	 */
	public int getTotalKeyNum() {
		int keyNum = -1;
		if(mDevice != null){
			mDevice.readKeyNum();
			keyNum = mDevice.keyNum;
		}
		return keyNum;
	}
	
	public void readPitchValue() {
		if (mDevice != null) {
			mDevice.readPitchValue();
		}
	}
	
	public void readModValue() {
		if (mDevice != null) {
			mDevice.readModValue();
		}
	}

	public void writeAllLightOn(boolean on) {
		if (mDevice != null) {
			mDevice.onAllKeyAdded(on);
		}
	}
	
	/**
	 * Synchronized so that on/off writes from different threads run one at a time on this dialog.
	 * A true value lights the key through onKeyAdded, and false clears it through onKeyRemoved.
	 */
	public synchronized void writeLightOn(int tag,boolean on) {
		if (mDevice != null) {
			if (on) {
				mDevice.onKeyAdded(tag);
			}else{
				mDevice.onKeyRemoved(tag);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup the window
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bluetoothdevice);

		// Order matters here. The finder callbacks and doDiscovery use the views and adapter built
		// by initView, and doDiscovery needs mBluetoothFinder from initBtManagers.
		initBtManagers();
		initView();

		doDiscovery();
    }

    @Override
	public void onStart() {
		super.onStart();
		
		// If Bluetooth is off, the scan started in onCreate has already returned early. Enabling
		// Bluetooth through this request does not start a scan here.
		if (!mBluetoothFinder.isBluetoothEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			mActivity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		// The anim fields keep the animations started on the two scan icons. The device-info
		// spinner's animation is not kept.
		anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_loading);
		anim2 = AnimationUtils.loadAnimation(getContext(), R.anim.anim_loading);
		findViewById(R.id.loading_icon).startAnimation(anim);
		findViewById(R.id.loading_icon_scan).startAnimation(anim2);
		findViewById(R.id.device_info_loading).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_loading));
	}
	
	/**
	 * Clears this dialog as the proxy's and finder's listener before disconnecting and stopping
	 * discovery.
	 */
	public void onDestroy() {
		
		if (mBtConnectManager != null) {
			mBtConnectManager.setConnectListener(null);
			mBtConnectManager.disconnect();
		}
		
		if(mBluetoothFinder != null){
			mBluetoothFinder.setDeviceFindListener(null);
			mBluetoothFinder.stopDiscovery();
		}
	}

	/*
	 * Bluetooth utility methods
	 */
	private void initBtManagers() {
		mBluetoothFinder = BluetoothDeviceFinder.getInstance(mActivity);

		// When Bluetooth is unavailable, the dialog shows a toast, dismisses itself and reports
		// MidiPianoErrorNotSupported, ordinal 1. mBtConnectManager then stays null, so disconnect
		// and onDestroy skip it.
		if (!mBluetoothFinder.isBluetoothAvailable()) {
			Toast.makeText(mActivity, "蓝牙不可用", Toast.LENGTH_LONG).show();
			dismiss();
			mDevice = null;
			if (mListener != null) {
				mListener.onJDisconnected(ErrorType.MidiPianoErrorNotSupported.ordinal());
			}
    	} else {
    		mBluetoothFinder.setDeviceFindListener(mDeviceFinderListener);
    		mBtConnectManager = BluetoothConnectProxy.getConnectProxyInstance(getContext());
    		mBtConnectManager.setConnectListener(this);
    	}
	}

	/**
	 * Finder callbacks that move the panels through scanning, results and finished states.
	 */
	private BluetoothListenerInterface.DeviceFinderListener mDeviceFinderListener = new BluetoothListenerInterface.DeviceFinderListener() {

		@Override
		public void onDeviceFindStarted() {
			
			view_empty.setVisibility(View.GONE);
			view_scan.setVisibility(View.GONE);
			view_loading.setVisibility(View.VISIBLE);
			
			findViewById(R.id.loading_icon_scan_layout).setVisibility(View.VISIBLE);
		}

		@Override
		public void onNewDeviceFound(String name, String address) {
			Log.i("Bluetooth", "onNewDeviceFound");
			// The list is created on the first result, so beanArrayList stays null until something
			// is found. getCount and onDeviceFindFinished handle that null.
			if (beanArrayList == null) {
				beanArrayList = new ArrayList<BluetoothDeviceDialog.Bean>();
			}
			
			view_loading.setVisibility(View.GONE);
			view_scan.setVisibility(View.VISIBLE);
			
			Bean bean = new Bean(name, address);
			// Duplicates are matched by MAC, ignoring case, so "aa:bb…" and "AA:BB…" are stored
			// once. A duplicate still refreshes the list and the count.
			boolean flag = false;
			for (int i = 0; i < beanArrayList.size(); i++) {
				Bean tmpBean = beanArrayList.get(i);
				if (bean.mac.equalsIgnoreCase(tmpBean.mac)) {
					flag = true;
				}
			}

			if(!flag)
			{
				beanArrayList.add(bean);
			}
			
			mAdapter.notifyDataSetChanged();
			
			// For example, with three stored devices the header reads "搜索到3个设备".
			setStatus_left("搜索到"+beanArrayList.size()+"个设备");
		}

		@Override
		public void onDeviceFindFinished() {

			Button btn = findViewById(R.id.button_scan);
			btn.setVisibility(View.VISIBLE);
			btn.setEnabled(true);

			findViewById(R.id.button_scan_empty).setEnabled(true);
			findViewById(R.id.button_scan_empty).setVisibility(View.VISIBLE);
			setStatus("扫描结束");
			
			findViewById(R.id.loading_icon_scan_layout).setVisibility(View.GONE);
			
			// A finished scan with no results shows the empty panel instead of the list.
			if(beanArrayList == null || beanArrayList.size() == 0){
				view_empty.setVisibility(View.VISIBLE);	
			}else{
				view_scan.setVisibility(View.VISIBLE);
			}
			view_loading.setVisibility(View.GONE);
		}
	};
	
	private void initView() {

		// Shared by both scan buttons. Only the list's own button hides and disables itself until
		// the scan finishes. Old results are cleared before the new scan.
		View.OnClickListener scanBtnHandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (v.getId() == R.id.button_scan) {
					v.setEnabled(false);
					v.setVisibility(View.GONE);
				}

				if (beanArrayList != null) {
					beanArrayList.clear();
					mAdapter.notifyDataSetChanged();
				}
				doDiscovery();
			}
		};

		Button buttonScan = findViewById(R.id.button_scan);
		buttonScan.setOnClickListener(scanBtnHandler);
		// Stays hidden and disabled until onDeviceFindFinished shows it.
		buttonScan.setEnabled(false);
		buttonScan.setVisibility(View.GONE);

		Button buttonScanEmpty = findViewById(R.id.button_scan_empty);
		buttonScanEmpty.setOnClickListener(scanBtnHandler);

		// Besides disconnecting, clears the saved piano name and MAC. mListener is not notified
		// from here.
		findViewById(R.id.btn_disconnect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disconnect();
				PianoMacKeeper.clear(getContext());
			}
		});
		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		view_info = findViewById(R.id.device_info);
		view_scan = findViewById(R.id.device_scan);
		view_empty = findViewById(R.id.empty_layout);
		view_loading = findViewById(R.id.loading_layout);

		// The scan spinner is visible from the start, because onCreate starts a scan right away.
		findViewById(R.id.loading_icon_scan_layout).setVisibility(View.VISIBLE);
		
		view_loading.setVisibility(View.GONE);
		view_info.setVisibility(View.GONE);
		view_scan.setVisibility(View.GONE);
		
		mAdapter = new DeviceAdapter();
		ListView listView = findViewById(R.id.new_devices);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				// Position i indexes beanArrayList directly, in the same order getView uses.
				final Bean bean = beanArrayList.get(i);

				// Discovery is stopped before connecting.
				mBluetoothFinder.stopDiscovery();
				mBtConnectManager.connectDevice(bean.mac);
				
				// Shows a spinner in the tapped row. getView hides it again whenever the row is
				// rebound, for example after notifyDataSetChanged in the connected or failed
				// callbacks.
				View iv = view.findViewById(R.id.loading_icon_connect_layout);
				iv.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_loading);
				view.findViewById(R.id.loading_icon_connect).startAnimation(anim);
				
				TextView tv = findViewById(R.id.device_info_name);
				tv.setText(bean.name);
			}
		});
	}
	
	/**
	 * @param mac
	 * 根据mac地址连接设备
	 */
	public void connectMac(String mac,String name) {
		// mBtConnectManager is not null-checked. This method needs onCreate to have run with
		// Bluetooth available.
		if (mBluetoothFinder != null) {
			mBluetoothFinder.stopDiscovery();
		}
		
		mBtConnectManager.connectDevice(mac);
		
		// An empty name leaves the previously shown name in place.
		if (!TextUtils.isEmpty(name)) {
			TextView tv = findViewById(R.id.device_info_name);
			tv.setText(name);
		}
	}
	
	/**
	 * 主动断开连接
	 */
	public void disconnect()
	{
		// mDevice is cleared only when a proxy exists.
		if (mBtConnectManager != null) {
			mBtConnectManager.disconnect();
			mDevice = null;
		}
	}

	private void doDiscovery() {

			// Returns silently while Bluetooth is off. The header is revealed only when a scan
			// will start.
			if (!mBluetoothFinder.isBluetoothEnabled()) {
				return;
			} else {
				findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
			}

			mBluetoothFinder.startDiscovery();
	}
	public void stopDiscovery(){
		if(mBluetoothFinder != null){
			mBluetoothFinder.stopDiscovery();
		}
	}

	private final void setStatus(CharSequence subTitle) {
		Toast.makeText(mActivity, subTitle, Toast.LENGTH_SHORT).show();
	}

	
	/**
	 * Writes into the same header that doDiscovery reveals, replacing its text with the result
	 * count.
	 */
	private final void setStatus_left(CharSequence subTitle) {
		TextView tv = findViewById(R.id.title_new_devices); 
		tv.setText(subTitle);
	}
	
	/*
	 * GENERAL utility methods
	 */
	public boolean isConnected() {
		// A connection counts as present exactly while a PianoDevice exists, which is set in
		// onDeviceConnected.
		return mDevice != null;
	}
	
	@Override
	public void onDeviceConnecting(String name, String mac) {
		
		setStatus("正在连接" + name);
		
		TextView tv = findViewById(R.id.device_info_name);
		tv.setText(name);
	}

	@Override
	public void onDeviceConnected(String name, String mac) {
		// A new PianoDevice is built on each connect. attrListener is set before readKeyNum so
		// that onKeyNum can reach this dialog.
		mDevice = new PianoDevice(getContext(), name, mac);
		mDevice.attrListener =  this;
		if (mListener != null) {
			
			mListener.onJConnected();
		}
		mDevice.readKeyNum();
		
		setStatus("已连接到"+name);
		
		// Stores the name and MAC for later. A connect failure or the disconnect button clears
		// them.
		PianoMacKeeper.savePianoName(getContext(), name);
		PianoMacKeeper.savePianoMac(getContext(), mac);
		
		mAdapter.notifyDataSetChanged();
		showInfo(true);
	}
	
	@Override
	public void onDeviceConnectLost(String name, String mac) {
		// Unlike a failure, a lost connection keeps the saved name and MAC. It reports
		// MidiPianoErrorDisconnect, ordinal 6.
		setStatus("断开连接" + name);
		
		showInfo(false);
		mDevice = null;
		
		if (mListener != null) {
			mListener.onJDisconnected(ErrorType.MidiPianoErrorDisconnect.ordinal());
		}
	}

	@Override
	public void onDeviceConnectFailed(String name, String mac) {
		// Clears the saved device and reports MidiPianoErrorConnectFail, ordinal 5.
		setStatus("连接失败" + name);
		
		mAdapter.notifyDataSetChanged();
		showInfo(false);
		mDevice = null;
		PianoMacKeeper.clear(getContext());
		if (mListener != null) {
			mListener.onJDisconnected(ErrorType.MidiPianoErrorConnectFail.ordinal());
		}
	}
	
	private Animation anim;
	private Animation anim2;
	
	/**
	 * When connected, the panel first shows "琴键:" with a spinner. If keyNum is already positive,
	 * it shows octaves by integer division, so 61 keys gives 5, and hides the spinner. Otherwise
	 * onKeyNum fills the panel in later.
	 */
	private void showInfo(boolean isConnected){
		if (isConnected) {
			TextView tv = findViewById(R.id.device_info_num);
			tv.setText("琴键:");
			
			findViewById(R.id.device_info_loading_layout).setVisibility(View.VISIBLE);
			
			view_info.setVisibility(View.VISIBLE);
			view_scan.setVisibility(View.GONE);
			view_empty.setVisibility(View.GONE);
			
			if (mDevice != null) {
				
				TextView tv2 = findViewById(R.id.device_info_name);
				tv2.setText(mDevice.name);
			
				if (mDevice.keyNum > 0) {
					tv.setText(String.format("琴键:%d个八度",mDevice.keyNum/12));
					findViewById(R.id.device_info_loading_layout).setVisibility(View.GONE);
				}
			}
		} else {
			view_info.setVisibility(View.GONE);
			view_scan.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onKeyNum(int keyNum) {
		TextView tv = findViewById(R.id.device_info_num);
		tv.setText(String.format("琴键:%d个八度", keyNum/12));
		
		findViewById(R.id.device_info_loading_layout).setVisibility(View.GONE);
	}
	
	class Bean {

		String name;
		String mac;
		private CardView cardView;

		public Bean(String name, String mac) {
			super();
			this.name = name;
			this.mac = mac;

		}
	}

	/**
	 * Reads beanArrayList directly. getItem returns null and getItemId returns 0, so the click
	 * handler indexes the list itself.
	 */
	private class DeviceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return beanArrayList == null ? 0 : beanArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			ViewHolder viewHolder = null;
			// A recycled view is reused only when it already carries a ViewHolder tag. Otherwise a
			// new row is inflated.
			if (convertView == null || convertView.getTag() == null) {
				convertView = View.inflate(getContext(), R.layout.device_name, null);
				viewHolder = new ViewHolder();
				viewHolder.mac = convertView.findViewById(R.id.mac);
				viewHolder.name = convertView.findViewById(R.id.name);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Bean bean = beanArrayList.get(position);
			viewHolder.mac.setText(bean.mac);
			viewHolder.name.setText(bean.name);

			// Resets the connect spinner on every bind, so a redraw hides it.
			convertView.findViewById(R.id.loading_icon_connect_layout).setVisibility(View.GONE);
			return convertView;
		}
	}

	private static class ViewHolder {
		TextView name;
		TextView mac;

	}
	/**
	 * Listeners receive ordinal(), so reordering or inserting constants changes the numbers they
	 * see. MidiPianoErrorUnknown is 0 and MidiPianoErrorCancelConnect is 8.
	 */
	enum ErrorType {

		/**
		 * unknow error
		 */
		MidiPianoErrorUnknown,
		/**
		 * bluetooth not supported
		 */
		MidiPianoErrorNotSupported,
		/**
		 * bluetooth state error
		 */
		MidiPianoErrorBLEState,
		/**
		 * bluetooth not found
		 */
		MidiPianoErrorNotFound,
		/**
		 * bluetooth scan time out
		 */
		MidiPianoErrorTimeOut,
		/**
		 * bluetooth connect failed
		 */
		MidiPianoErrorConnectFail,
		/**
		 * bluetooth disconnect error
		 */
		MidiPianoErrorDisconnect,
		/**
		 * bluetooth disconnect initiative
		 */
		MidiPianoErrorDisconnectInitiative,
		/**
		 * bluetooth connect cancel
		 */
		MidiPianoErrorCancelConnect,
	}
	

}
