/*
 * Robolectric tests that drive MainActivity through the views its fragment shows. Each test must
 * start with launch, which writes userid, password and newsmsg to the default SharedPreferences
 * and only then builds the activity. The tests cover the news line and the mobile field's length
 * limit, a number search against a local HTTP server run as a child process, and the phone-book
 * dialog, which reads a RoboCursor. idleUntil gives background work time to finish and lets its
 * main-thread callbacks run.
 */
package com.veltaria.shoprecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * commit writes synchronously, so the values are stored before the activity is created.
	 */
	private MainActivity launch(String userid, String password, String news) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("userid", userid).putString("password", password).putString("newsmsg", news).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Polls at most 100 times at 50 ms each, so about five seconds. On timeout it returns without
	 * failing, and the following assertions report the problem instead.
	 */
	private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void opensScreen() throws Exception {
		MainActivity activity = launch("9000000001", "1234", "<b>Offer:</b> 2% on every recharge");
		// The stored news contains HTML tags, and the test expects only its text to appear on
		// screen.
		assertEquals("Offer: 2% on every recharge", ((TextView) activity.findViewById(R.id.textnews)).getText().toString());
		EditText field = (EditText) activity.findViewById(R.id.crtedtmobile);
		assertTrue(field.isShown());
		// The 17-character insert is above the field's limit, and the assertion expects it to be
		// dropped whole, leaving the field empty.
		field.setText("12345678901234567");
		assertEquals("", field.getText().toString());

		// Draws the window into a bitmap and saves it as target/screen.png. Real pixels need the
		// NATIVE graphics mode set on this test.
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Types a number, presses proceed, and checks the confirmation text, where the PIN shows as
	 * ****. It then confirms, waits out the progress dialog, and returns the text of each row in
	 * the Info dialog, which must close when its OK button is pressed.
	 */
	private List<String> search(MainActivity activity, String number, String confirmText) throws Exception {
		EditText field = (EditText) activity.findViewById(R.id.crtedtmobile);
		field.setText(number);
		activity.findViewById(R.id.crtbtnproceed).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(confirmText, ((TextView) confirm.findViewById(R.id.textViewmsg1)).getText().toString());
		confirm.findViewById(R.id.BTN_OK1).performClick();
		// The request runs off the main thread while a ProgressDialog is the latest dialog, so the
		// wait ends once another dialog replaces it.
		idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Info", ((TextView) info.findViewById(R.id.textViewtitle1)).getText().toString());
		ListView list = (ListView) info.findViewById(R.id.lvtransaction123);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing a null convertView builds every row fresh. The cast expects each row to be a
			// single TextView.
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		info.findViewById(R.id.BTN_OK123).performClick();
		assertFalse(info.isShowing());
		return rows;
	}

	@Test
	public void searchesRechargesOnTheStandIn() throws Exception {
		int port;
		// Port 0 makes the OS pick a free port, which is released again so the server can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Runs the server as a single-file source program on the current JDK. Both that path and
		// the server's stubs/recharges.txt are relative, so the working directory must be the
		// project folder.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/RechargeServer.java", String.valueOf(port)).redirectErrorStream(true).start();
		try {
			// The server prints one line only after it starts listening, so reading it keeps
			// requests from arriving too early.
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			// The stand-in takes the app's requests; like a device, this refuses one from the main thread.
			ProxySelector.setDefault(new ProxySelector() {
				public List<Proxy> select(URI uri) {
					if (Looper.getMainLooper().isCurrentThread()) {
						throw new IllegalStateException("network on the main thread");
					}
					// Every URI is sent through the local port. The server receives the full URL
					// and serves the /ReCharge/APIs.aspx path from it.
					return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
				}

				public void connectFailed(URI uri, SocketAddress address, IOException e) {
				}
			});

			MainActivity activity = launch("9000000001", "1234", "");
			EditText field = (EditText) activity.findViewById(R.id.crtedtmobile);
			field.setText("98");
			activity.findViewById(R.id.crtbtnproceed).performClick();
			// "98" is too short and is rejected on the field itself, before any dialog.
			assertEquals("Invalid Mobile/Sr No.", field.getError().toString());

			// Rows are numbered from 1 in server order. The SUCCESS row lists balances, commission
			// and time, while the PENDING row stops at Amount.
			assertEquals(Arrays.asList(
					"( 1 )\nStatus : SUCCESS\nTxn ID : TX1001\nMobile : 9876543210\nOperator : AIRTEL\nOpening Bal : 500.00"
							+ "\nAmount : 100\nClosing Bal : 402.50\nCommission : 2.50\nDate-Time:2026-12-01 10:15:00",
					"( 2 )\nStatus : PENDING\nTxn ID : TX1002\nMobile : 9876543210\nOperator : VODAFONE\nOpening Bal : 402.50"
							+ "\nAmount : 50"),
					search(activity, "9876543210", "srcmob 9876543210 ****"));
			// A completed search leaves the mobile field empty.
			assertEquals("", field.getText().toString());

			// A wrong PIN gets the server's plain message: the Info dialog lists nothing.
			assertEquals(Arrays.asList(), search(launch("9000000001", "9999", ""), "9876543210", "srcmob 9876543210 ****"));
		} finally {
			// Stops the child process even when an assertion fails. The proxy selector stays
			// installed.
			server.destroy();
		}
	}

	@Test
	public void picksNumberFromPhoneBook() throws Exception {
		RoboCursor contacts = new RoboCursor();
		contacts.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
		contacts.setResults(new Object[][] { { "Asha Rao", "+91 98765 43210" }, { "Vikram", "9123456780" } });
		// Phone-book queries on Phone.CONTENT_URI now get these two rows.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Phone.CONTENT_URI, contacts);
		MainActivity activity = launch("9000000001", "1234", "");

		activity.findViewById(R.id.crtbtnphbook).performClick();
		Dialog phoneBook = ShadowDialog.getLatestDialog();
		ListView list = (ListView) phoneBook.findViewById(R.id.ListView01);
		assertEquals(2, list.getAdapter().getCount());
		((EditText) phoneBook.findViewById(R.id.EditText01)).setText("ash");
		// "ash" must narrow the list to the one name that matches regardless of case. Filtering
		// completes asynchronously, hence the wait.
		idleUntil(() -> list.getAdapter().getCount() == 1);
		ListAdapter rows = list.getAdapter();
		// Each item is the name and the number joined by a newline.
		assertEquals("Asha Rao\n+91 98765 43210", rows.getItem(0));

		list.performItemClick(rows.getView(0, null, list), 0, 0);
		// "+91 98765 43210" is expected as 9876543210, with spaces and the +91 removed, and
		// picking a row also closes the dialog.
		assertEquals("9876543210", ((EditText) activity.findViewById(R.id.crtedtmobile)).getText().toString());
		assertFalse(phoneBook.isShowing());
	}
}
