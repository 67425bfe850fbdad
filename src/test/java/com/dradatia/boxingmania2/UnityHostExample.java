/*
 * Runs one scripted match and prints each step. The script allows discovery, pairs by picking the
 * bonded rival in a real BTDeviceListActivity, joins, trades a few messages and quits through the
 * dialog. The picker is built from the very intent that MainActivity started, and its result is
 * handed back by hand. unitySeen counts the Unity lines already printed, so each wait looks for a
 * new line and each print shows only new ones.
 */
package com.dradatia.boxingmania2;

import static com.dradatia.boxingmania2.OtherPhone.answerDiscovery;
import static com.dradatia.boxingmania2.OtherPhone.await;
import static com.dradatia.boxingmania2.OtherPhone.awaitWritten;
import static com.dradatia.boxingmania2.OtherPhone.device;
import static com.dradatia.boxingmania2.OtherPhone.idle;
import static com.dradatia.boxingmania2.OtherPhone.received;
import static com.dradatia.boxingmania2.OtherPhone.unity;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.UUID;

/**
 * Does the Unity engine's part for one match: starts MainActivity as the Unity player's launcher
 * does and calls its public methods as the game's scripts do, against another phone played through
 * Robolectric's Bluetooth shadows. Prints what Unity was sent and what went over the link.
 * Run with: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OtherPhone.class)
public class UnityHostExample {

	/**
	 * Advanced by printUnity(). The awaits compare the log size against it to wait for the next
	 * Unity call.
	 */
	private int unitySeen;

	@Test
	public void playOneMatch() throws Exception {
		BluetoothDevice rival = device("00:11:22:33:44:55", "Rival");
		// Set before launch so that the picker lists the rival as the only paired row, at position
		// 0.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(rival));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class, launcher).setup();
		MainActivity game = controller.get();

		System.out.println("script: Discovery(), answered Allow for 300 s");
		answerDiscovery(controller, 300);

		System.out.println("script: Dopair(), picking Rival in the device list");
		game.Dopair();
		idle();
		IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
		BTDeviceListActivity picker =
				Robolectric.buildActivity(BTDeviceListActivity.class, pick.intent).setup().get();
		ListView paired = picker.findViewById(1);
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		// The picker's result code and intent are passed back to the game by hand.
		shadowOf(game).receiveResult(pick.intent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		// Any toast will do, since the app shows one once the link is made.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		BluetoothSocket link = rival.createRfcommSocketToServiceRecord(UUID.randomUUID());

		System.out.println("script: JoinGame()");
		game.JoinGame();
		// Returns after the first write, which is the join ping "8<#>", possibly repeated.
		System.out.println("app -> phone: " + awaitWritten(link, 1));
		// "9<#>" accepts the join, and Unity is sent go.
		phoneSends(link, "9<#>");
		await(() -> unity().size() > unitySeen);
		printUnity();

		System.out.println("script: PlayerHit(0), PlayerMove(0, 1.5f, 2.0f)");
		game.PlayerHit(0);
		game.PlayerMove(0, 1.5f, 2.0f);
		idle();
		printLink(link);

		// "13<#>" reaches Unity as AttackEvent(cross).
		phoneSends(link, "13<#>");
		await(() -> unity().size() > unitySeen);
		printUnity();

		System.out.println("script: QuitAppQuery(), answered OK");
		game.QuitAppQuery();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		printUnity();
		// Destroying the activity closes the link and stops any pings before the test ends.
		controller.pause().stop().destroy();
	}

	private static void phoneSends(BluetoothSocket link, String message) throws Exception {
		System.out.println("phone -> app: " + message);
		OtherPhone.send(link, message);
	}

	private static void printLink(BluetoothSocket link) {
		String written = received(link);
		if (!written.isEmpty()) {
			System.out.println("app -> phone: " + written);
		}
	}

	private void printUnity() {
		for (String message : unity().subList(unitySeen, unity().size())) {
			System.out.println("Unity <- " + message);
		}
		unitySeen = unity().size();
	}
}
