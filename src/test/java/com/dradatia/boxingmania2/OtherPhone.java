/*
 * Plays the rival phone and reads Unity's side for the Robolectric tests. Installed as the
 * adapter's shadow, it records each server socket the app listens on, so that connectIn() can
 * connect a device to the newest one. send() and received() use the socket shadow's feeder and
 * sink streams to write into, and read from, the app's end of a link. The app's Bluetooth threads
 * run apart from the test, while toasts, handler messages and posted calls wait on the main
 * looper. So idle() runs that looper, and await() keeps running it and polls for up to five
 * seconds.
 */
package com.dradatia.boxingmania2;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The other phone, played through Robolectric's Bluetooth shadows, and what Unity was sent. As the
 * adapter's shadow it keeps the server socket that the app last listened on, so that a phone can
 * connect in.
 */
@Implements(BluetoothAdapter.class)
public class OtherPhone extends ShadowBluetoothAdapter {

	/**
	 * Volatile because it is written on whichever thread calls start(): the main thread, or a
	 * reader thread after a link drops. It is read by the test thread.
	 */
	static volatile BluetoothServerSocket serverSocket;

	@Implementation
	protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
			throws IOException {
		// The shadow's own socket is kept and returned; the only addition is remembering it.
		serverSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
		return serverSocket;
	}

	/** A device the app can see, under its address. */
	static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		// The name is set on the shadow so that the app's toasts can show it, as in "Connected to
		// Rival".
		shadowOf(device).setName(name);
		return device;
	}

	/**
	 * Calls Discovery(), answers Android's request with the result code (the seconds allowed, or 0
	 * for a refusal) and comes back to the app. Returns the request.
	 */
	static IntentForResult answerDiscovery(ActivityController<MainActivity> controller, int resultCode) {
		MainActivity activity = controller.get();
		activity.Discovery();
		idle();
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, resultCode, null);
		controller.pause().resume();
		return request;
	}

	/** The device connects in to the app's listening service; returns the app's end of the link. */
	static BluetoothSocket connectIn(BluetoothDevice device) {
		return shadowOf(serverSocket).deviceConnected(device);
	}

	/** Writes one message to the app and waits until the app has read it, so each is one read. */
	static void send(BluetoothSocket link, String text) throws Exception {
		OutputStream out = shadowOf(link).getInputStreamFeeder();
		out.write(text.getBytes());
		out.flush();
		InputStream appSide = link.getInputStream();
		// Waits while the app still has unread bytes, for at most 500 × 10 ms = 5 s. This keeps
		// the next send from joining this one in a single read; the app treats a read as one
		// message, so "8<#>10<#>" read together would not be two messages.
		for (int i = 0; appSide.available() > 0 && i < 500; i++) {
			Thread.sleep(10);
		}
	}

	/** What the app wrote to the link since the last call. */
	static String received(BluetoothSocket link) {
		try {
			InputStream in = shadowOf(link).getOutputStreamSink();
			// The buffer is sized to what the sink holds, so one call drains everything written so
			// far, and gives "" when nothing was written.
			byte[] bytes = new byte[in.available()];
			in.read(bytes);
			return new String(bytes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Waits until the app has written at least length characters, and returns all of them. */
	static String awaitWritten(BluetoothSocket link, int length) throws InterruptedException {
		StringBuilder written = new StringBuilder();
		// received() drains the sink, so each poll's text is appended rather than replaced. For
		// example, pings arriving one at a time give "8<#>8<#>" for a length of 8, or more if
		// further pings came in the same poll.
		await(() -> written.append(received(link)).length() >= length);
		return written.toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What Unity was sent so far, as the stand-in logged it. */
	static List<String> unity() {
		// Log messages in the order they were logged.
		return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	/** Runs the main looper until the condition holds, for five seconds at most. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// The looper runs before each check, so main-thread work such as toasts and the
			// service's messages can happen while waiting.
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the other phone");
			}
			Thread.sleep(10);
		}
	}
}
