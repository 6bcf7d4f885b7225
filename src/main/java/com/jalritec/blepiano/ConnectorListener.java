package com.jalritec.blepiano;

/**
 * Tells the dialog's owner when a piano is connected, and why it is not.
 */
public interface ConnectorListener {

	void onJConnected();

	/**
	 * @param error the ordinal of a BluetoothDeviceDialog.ErrorType
	 */
	void onJDisconnected(int error);
}
