/*
 * Keeps a single Bluetooth RFCOMM link to the other phone and reports it to a Handler. Three
 * worker threads take turns. AcceptThread waits for a phone to connect in, and ConnectThread dials
 * out. Whichever succeeds first hands its socket to connected(), which starts a ConnectedThread
 * that reads until the link drops. Every change of state happens under the service's lock, and
 * each thread first checks that it is still the current one, so a late result from a cancelled
 * thread is closed or ignored. A failed dial or a dropped link calls start() again, which returns
 * the service to listening until stop() is called.
 */
package com.dradatia.boxingmania2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The RFCOMM link to the other phone. start() listens for it, connect() calls it, and one link at
 * a time is kept. The handler gets Constant.MSG_DEVICE_NAME once linked, then Constant.MSG_READ
 * with the text of each read in obj. A failed or dropped link goes back to listening.
 */
public class BTService {

	private static final String TAG = "BTService";
	private static final String NAME = "BoxingMania2";
	// Both phones listen and connect under this one UUID.
	private static final UUID MY_UUID = UUID.fromString("5c3a1f2e-8b7d-4e61-9a0f-2d4b6c8e0a13");

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * Read and written only under the service's lock. write() sends nothing unless this is
	 * STATE_CONNECTED, which only connected() sets.
	 */
	private int mState;

	public BTService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
		mState = STATE_NONE;
	}

	public synchronized int getState() {
		return mState;
	}

	/** Drops any attempt or link and listens for the other phone. */
	public synchronized void start() {
		cancelConnecting();
		cancelConnected();
		mState = STATE_LISTEN;
		// A listener that is already running is kept, so repeated start() calls leave exactly one
		// AcceptThread.
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
	}

	/** Drops any attempt or link and connects to the device. */
	public synchronized void connect(BluetoothDevice device) {
		// The AcceptThread is not cancelled here, so the phone keeps listening while it dials. The
		// first of the two to link wins in connected(), which then cancels the listener.
		cancelConnecting();
		cancelConnected();
		mState = STATE_CONNECTING;
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
	}

	/** Ends every thread and socket. */
	public synchronized void stop() {
		mState = STATE_NONE;
		cancelConnecting();
		cancelConnected();
		cancelAccepting();
	}

	/** Sends the text's bytes to the other phone; nothing is sent unless linked. */
	public void write(String message) {
		ConnectedThread link;
		// Only the thread reference is taken under the lock. The write itself runs outside it, so
		// a slow write cannot hold up the reader threads, which need the lock to report. If the
		// link is cancelled in between, the write fails on the closed socket and is only logged.
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			link = mConnectedThread;
		}
		link.write(message.getBytes());
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// The thread that made the socket hands it over and ends, so only its reference is dropped.
		mConnectThread = null;
		// An existing link is replaced, and incoming connections stop until start() makes a new
		// AcceptThread.
		cancelConnected();
		cancelAccepting();
		mState = STATE_CONNECTED;

		// The device name is posted before the reader starts, so the handler always sees
		// MSG_DEVICE_NAME ahead of any MSG_READ from this link.
		Message msg = mHandler.obtainMessage(Constant.MSG_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(Constant.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
	}

	private void cancelAccepting() {
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
	}

	private void cancelConnecting() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
	}

	private void cancelConnected() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * Failures are logged rather than thrown, so each cancel path runs to the end.
	 */
	private static void close(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			Log.e(TAG, "close() failed", e);
		}
	}

	/** Waits for the other phone to connect in, once. */
	private class AcceptThread extends Thread {
		private BluetoothServerSocket mServerSocket;

		AcceptThread() {
			try {
				// If listening fails, mServerSocket stays null and run() ends at once.
				mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
			} catch (IOException e) {
				Log.e(TAG, "listen() failed", e);
			}
		}

		public void run() {
			if (mServerSocket == null) {
				return;
			}
			BluetoothSocket socket;
			try {
				// Blocks until a phone connects. cancel() closes the server socket, which makes
				// accept() throw and ends the thread. Only one socket is ever accepted per thread.
				socket = mServerSocket.accept();
			} catch (IOException e) {
				Log.i(TAG, "accept() ended: " + e.getMessage());
				return;
			}
			synchronized (BTService.this) {
				// If stop() or connected() replaced this thread while accept() was blocked, the
				// socket is closed instead of linked.
				if (mAcceptThread == this) {
					connected(socket, socket.getRemoteDevice());
				} else {
					close(socket);
				}
			}
		}

		void cancel() {
			if (mServerSocket != null) {
				close(mServerSocket);
			}
			interrupt();
		}
	}

	/** Connects to one device; a failure goes back to listening. */
	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private volatile BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		public void run() {
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(MY_UUID);
				// A running scan slows a connection down, so discovery is stopped before
				// connecting.
				mAdapter.cancelDiscovery();
				// Blocks until linked. mSocket is volatile so that cancel(), on another thread,
				// sees the socket made here and can close it, which makes connect() throw.
				mSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "connect() failed", e);
				synchronized (BTService.this) {
					// Only the current attempt goes back to listening. An attempt that connect()
					// or stop() already cancelled must not undo the newer state.
					if (mConnectThread == this) {
						BTService.this.start();
					}
				}
				return;
			}
			synchronized (BTService.this) {
				if (mConnectThread == this) {
					connected(mSocket, mDevice);
				} else {
					close(mSocket);
				}
			}
		}

		void cancel() {
			if (mSocket != null) {
				close(mSocket);
			}
		}
	}

	/** Reads from the link until it drops, then goes back to listening. */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private InputStream mInStream;
		private OutputStream mOutStream;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
			try {
				mInStream = socket.getInputStream();
				mOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "streams not available", e);
			}
		}

		public void run() {
			byte[] buffer = new byte[1024];
			try {
				int bytes;
				// One read is one message, as the other phone wrote it.
				while ((bytes = mInStream.read(buffer)) >= 0) {
					mHandler.obtainMessage(Constant.MSG_READ, bytes, -1,
							new String(buffer, 0, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				Log.i(TAG, "link dropped: " + e.getMessage());
			}
			synchronized (BTService.this) {
				// After cancel(), cancelConnected() has already dropped this reference under the
				// lock. So only a link that dropped by itself restarts listening.
				if (mConnectedThread == this) {
					BTService.this.start();
				}
			}
		}

		/**
		 * Runs on the caller's thread. A failed write is logged and the bytes are lost.
		 */
		void write(byte[] bytes) {
			try {
				mOutStream.write(bytes);
				mOutStream.flush();
			} catch (IOException e) {
				Log.e(TAG, "write() failed", e);
			}
		}

		void cancel() {
			close(mSocket);
			interrupt();
		}
	}
}
