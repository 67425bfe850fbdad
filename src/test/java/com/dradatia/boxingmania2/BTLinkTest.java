/*
 * Plays whole matches between MainActivity and a rival phone, with OtherPhone installed as the
 * adapter's shadow. Each test first hosts, or pairs out, to get a link. It then checks the text
 * the app writes to the socket and the calls logged under the "Unity" tag. Every message is a
 * number followed by "<#>". The tests pin the code each game call sends and the Unity call each
 * received code makes. They also pin the join handshake: the joiner repeats "8<#>" until "9<#>"
 * comes back, and a creator answers only the first "8<#>".
 */
package com.dradatia.boxingmania2;

import static com.dradatia.boxingmania2.OtherPhone.answerDiscovery;
import static com.dradatia.boxingmania2.OtherPhone.await;
import static com.dradatia.boxingmania2.OtherPhone.awaitWritten;
import static com.dradatia.boxingmania2.OtherPhone.connectIn;
import static com.dradatia.boxingmania2.OtherPhone.device;
import static com.dradatia.boxingmania2.OtherPhone.idle;
import static com.dradatia.boxingmania2.OtherPhone.received;
import static com.dradatia.boxingmania2.OtherPhone.send;
import static com.dradatia.boxingmania2.OtherPhone.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OtherPhone.class)
public class BTLinkTest {

	/**
	 * These are Unity log lines in the form UnityPlayer writes: object, then method, then the
	 * argument in brackets.
	 */
	private static final String GO = "Main Camera.Message(go)";
	private static final String PAUSE = "Main Camera.Message(pause)";

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void close() {
		// Tests that already destroyed the activity are skipped here, so the controller is not
		// driven through destroy twice.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	private static void awaitToast(String text) throws InterruptedException {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Hosts a match that the rival phone connects in to; returns the app's end of the link. */
	private BluetoothSocket linked() throws Exception {
		// Allowing discovery for 300 seconds is what gets the app listening. connectIn() needs the
		// server socket that OtherPhone records at that point.
		answerDiscovery(controller, 300);
		BluetoothSocket link = connectIn(device("00:11:22:33:44:55", "Rival"));
		awaitToast("Connected to Rival");
		return link;
	}

	/** Waits past two ping periods and returns what was written meanwhile. */
	private static String writtenLater(BluetoothSocket link) throws InterruptedException {
		idle();
		// Drains earlier writes, so that only what is written during the sleep is returned.
		received(link);
		Thread.sleep(1300);
		idle();
		return received(link);
	}

	@Test
	public void hostingAsksToBeDiscoverableAndAPhoneConnectsIn() throws Exception {
		IntentForResult request = answerDiscovery(controller, 300);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
		assertEquals(300, request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		assertEquals(2, request.requestCode);

		connectIn(device("00:11:22:33:44:55", "Rival"));
		awaitToast("Connected to Rival");
	}

	@Test
	public void refusalLeavesNoService() throws Exception {
		answerDiscovery(controller, 0);
		// Once discovery is refused there is no service, so Dopair starts no picker and JoinGame
		// returns false.
		activity.Dopair();
		idle();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertFalse(activity.JoinGame());
		activity.CreateGame();

		// Allowed later, the service comes, but the earlier CreateGame did not arm an answer.
		BluetoothSocket link = linked();
		send(link, "8<#>");
		send(link, "10<#>");
		await(() -> unity().contains(PAUSE));
		assertEquals(List.of(PAUSE), unity());
		assertEquals("", received(link));
	}

	@Test
	public void pairConnectsToTheDevicePicked() throws Exception {
		answerDiscovery(controller, 300);
		activity.Dopair();
		idle();
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BTDeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(1, pick.requestCode);

		BluetoothDevice pad = device("00:11:22:33:44:66", "Pad");
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra(Constant.EXTRA_DEVICE_ADDR, "00:11:22:33:44:66"));
		awaitToast("Connected to Pad");

		BluetoothSocket link = pad.createRfcommSocketToServiceRecord(UUID.randomUUID());
		activity.PlayerHit(0);
		idle();
		// PlayerHit(0) goes out as "12<#>".
		assertEquals("12<#>", received(link));
	}

	@Test
	public void joinerPingsUntilTheCreatorAccepts() throws Exception {
		BluetoothSocket link = linked();
		assertTrue(activity.JoinGame());
		// Each ping "8<#>" is four characters, so waiting for eight means that at least two pings
		// were sent.
		assertEquals("8<#>8<#>", awaitWritten(link, 8));

		send(link, "9<#>");
		await(() -> unity().contains(GO));
		// Once "9<#>" arrives, Unity gets go and the pings stop.
		assertEquals("", writtenLater(link));
	}

	@Test
	public void creatorAnswersTheFirstPingOnly() throws Exception {
		BluetoothSocket link = linked();
		activity.CreateGame();
		send(link, "8<#>");
		await(() -> unity().contains(GO));
		// The creator answers with "9<#>" exactly once.
		assertEquals("9<#>", received(link));

		send(link, "8<#>");
		send(link, "10<#>");
		await(() -> unity().contains(PAUSE));
		assertEquals(List.of(GO, PAUSE), unity());
		assertEquals("", received(link));
	}

	@Test
	public void closingTheJoinAndLeavingTheVsSceneStopBothSides() throws Exception {
		BluetoothSocket link = linked();
		activity.JoinGame();
		awaitWritten(link, 4);
		// Stops the joiner's pings. The later check shows that nothing more is written.
		activity.CloseJoinThread();
		assertEquals("", writtenLater(link));

		activity.CreateGame();
		// "30<#>" reaches Unity as exitvsscene. After it, the armed creator neither answers "8<#>"
		// nor sends go.
		send(link, "30<#>");
		send(link, "8<#>");
		send(link, "10<#>");
		await(() -> unity().contains(PAUSE));
		assertEquals(List.of("Main Camera.Message(exitvsscene)", PAUSE), unity());
		assertEquals("", received(link));
	}

	@Test
	public void gameEventsGoOutInTheirWireForm() throws Exception {
		BluetoothSocket link = linked();
		activity.PlayerHit(0);
		activity.PlayerMove(2, 1.5f, 2.0f);
		activity.PlayerRotate(90f);
		activity.DataConfig_Push(5);
		activity.PlayerState(1);
		activity.PlayerImpact(3);
		activity.PauseGame();
		activity.ReadyGame_Signal();
		idle();
		// Floats go out in Java's float text form, so PlayerMove(2, 1.5f, 2.0f) gives
		// "20<#>1.5<#>2.0<#>" and PlayerRotate(90f) gives "33<#>90.0<#>".
		assertEquals("12<#>20<#>1.5<#>2.0<#>33<#>90.0<#>28<#>5<#>23<#>27<#>10<#>32<#>", received(link));

		activity.PlayerHit(6);
		activity.PlayerMove(4, 0f, 0f);
		activity.PlayerState(2);
		activity.PlayerImpact(4);
		idle();
		// These arguments produce no bytes at all.
		assertEquals("", received(link));
	}

	@Test
	public void theOtherPhonesEventsReachUnity() throws Exception {
		BluetoothSocket link = linked();
		// Each message is sent on its own, so each one is a single read. Codes with arguments
		// carry them in the same read; for example, "19<#>1.5<#>2.0<#>" becomes one MoveEvent
		// followed by the two position calls.
		for (String message : List.of("13<#>", "16<#>", "23<#>", "27<#>", "28<#>4<#>", "33<#>90.0<#>",
				"19<#>1.5<#>2.0<#>", "10<#>")) {
			send(link, message);
		}
		// "10<#>" goes last. Messages are handled in order, so its PAUSE shows that everything
		// before it has reached Unity.
		await(() -> unity().contains(PAUSE));
		assertEquals(List.of("Main Camera.AttackEvent(cross)", "Main Camera.CoverEvent(cubrirse)",
				"Main Camera.MoveEvent(muerte)", "Main Camera.ImpactEvent(uppercutright)",
				"Main Camera.CharacterConfig_and_Scene_Update(4)", "Main Camera.RotateEvent(90.0)",
				"Main Camera.MoveEvent(caminar_atras)", "Main Camera.MovePositionX(1.5)",
				"Main Camera.MovePositionY(2.0)", PAUSE), unity());
	}

	@Test
	public void aDroppedLinkListensAgain() throws Exception {
		BluetoothSocket first = linked();
		BluetoothServerSocket before = OtherPhone.serverSocket;
		// Closing the feeder ends the app's input stream. The reader thread then calls start(),
		// which listens on a new server socket, and the wait below watches for that socket.
		shadowOf(first).getInputStreamFeeder().close();
		await(() -> OtherPhone.serverSocket != before);
		activity.PauseGame();
		idle();
		// A write after the drop goes nowhere.
		assertEquals("", received(first));

		BluetoothSocket second = connectIn(device("00:11:22:33:44:77", "Second"));
		awaitToast("Connected to Second");
		activity.PauseGame();
		idle();
		assertEquals("10<#>", received(second));
	}

	@Test
	public void destroyStopsThePingsAndTheLink() throws Exception {
		BluetoothSocket link = linked();
		activity.JoinGame();
		awaitWritten(link, 4);

		controller.pause().stop().destroy();
		assertFalse(link.isConnected());
		// Gives the ping thread time to notice the stop, after which no JoinThread may remain.
		Thread.sleep(700);
		assertFalse(Thread.getAllStackTraces().keySet().stream()
				.anyMatch(thread -> thread instanceof MainActivity.JoinThread));
	}
}
