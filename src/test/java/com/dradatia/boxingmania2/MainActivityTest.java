/*
 * Covers MainActivity's calls that do not use Bluetooth: the check on the package name at launch,
 * the ad banner, vibration, the store link, the quit dialog, exiting, and running on a device
 * without Bluetooth. These calls post their work to the main thread, so each one is followed by
 * idle() before asserting. Unity calls are read from the "Unity" log tag.
 */
package com.dradatia.boxingmania2;

import static com.dradatia.boxingmania2.OtherPhone.idle;
import static com.dradatia.boxingmania2.OtherPhone.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** The same activity as seen from a copy of the app under another package name. */
	public static class RepackagedActivity extends MainActivity {
		@Override
		public String getPackageName() {
			return "com.example.copy";
		}
	}

	private MainActivity activity;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void launchShowsNoDialogAndLaysTheBannerOverTheUnityView() {
		assertNull(ShadowDialog.getLatestDialog());
		// The banner's grandparent is the activity's content view, which places the banner over
		// the Unity view.
		assertSame(activity.findViewById(android.R.id.content), MainActivity.adView.getParent().getParent());
	}

	@Test
	public void anotherPackageNameGetsAWarningWhoseOkFinishes() {
		RepackagedActivity copy = Robolectric.buildActivity(RepackagedActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Warning", shadowOf(dialog).getTitle().toString());

		// The warning stays up on back and the activity keeps running, so only the neutral button
		// finishes it.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		assertFalse(copy.isFinishing());

		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(copy.isFinishing());
	}

	@Test
	public void adsHideOnceAndShowAgain() {
		// Calling DisableAds twice after one EnableAds still leaves the banner hidden, and a
		// single EnableAds shows it again.
		activity.EnableAds();
		activity.DisableAds();
		activity.DisableAds();
		idle();
		assertEquals(View.GONE, MainActivity.adView.getVisibility());

		activity.EnableAds();
		idle();
		assertEquals(View.VISIBLE, MainActivity.adView.getVisibility());
	}

	@Test
	public void keyVibratesFor50Ms() {
		activity.StartKeyVibrate();
		idle();
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(50, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void rateAppOpensTheStorePage() {
		activity.RateApp();
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.dradatia.boxingmania2", intent.getDataString());
	}

	@Test
	public void quitQueryOkTellsUnityAndCancelOnlyCloses() {
		activity.QuitAppQuery();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Quit Game", shadowOf(dialog).getTitle().toString());
		// The positive button only closes the dialog and tells Unity nothing. The OK answer that
		// sends exitgame sits on the negative button.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertTrue(unity().isEmpty());

		activity.QuitAppQuery();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(List.of("Main Camera.Message(exitgame)"), unity());
	}

	@Test
	public void exitGameTurnsBluetoothOffAndFinishes() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// Bluetooth is on and a scan is running first, so the assertions show that ExitGame stops
		// the scan and turns Bluetooth off.
		adapter.startDiscovery();

		activity.ExitGame();
		idle();
		assertFalse(adapter.isDiscovering());
		assertFalse(adapter.isEnabled());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutBluetoothTheGameStillPlaysAloneAndExits() {
		// getDefaultAdapter() now gives null to the activity built next. Discovery, PauseGame and
		// PlayerHit must then neither fail nor finish it.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity alone = Robolectric.buildActivity(MainActivity.class).setup().get();
		alone.Discovery();
		alone.PauseGame();
		alone.PlayerHit(0);
		idle();
		assertFalse(alone.isFinishing());

		alone.ExitGame();
		idle();
		assertTrue(alone.isFinishing());
	}
}
