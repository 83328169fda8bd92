package ua.od.restretail.restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.BackOffice;

/** Every job that talks to the back office, against its stand-in, with the address set in the settings. */
public class BackOfficeTest extends AppTestBase {

	BackOffice office;
	@Before
	public void backOffice() throws Exception {
		// The port is read back through port() rather than fixed, and every address below is built
		// from it.
		office = BackOffice.start(0, "src/main");
		// Stored with commit before any screen starts, so the start screen reads it on its first
		// fetch.
		PreferenceManager.getDefaultSharedPreferences(StartApp.app()).edit().putString("ipAdr", "127.0.0.1:" + office.port()).commit();
		StartApp.wifi();
	}

	@After
	public void stopBackOffice() {
		office.stop();
	}

	MainActivity signIn() throws Exception {
		// Taps Enter, picks the first staff member and types "1111", which the server accepts for
		// that person.
		click(start(), R.id.btn_OK_st);
		pick(0);
		type(R.id.Stol_editText, "1111");
		// Also sets main, which AppTestBase's key, panel and tables helpers read.
		return main = next();
	}

	/** An order that another terminal sent, as the back office records it. */
	void sent(String data, int ofc, int stl) throws Exception {
		// data arrives already URL-encoded: lines are joined by %7C, an encoded "|", and fields by
		// "*". In "1001*2000*0*" the quantity 2000 is 2 units in thousandths, as the bill screen's
		// KOL "2" shows. ofc picks the waiter and stl the table.
		new URL("http://127.0.0.1:" + office.port() + "/restaurant/insert.php?data=" + data + "&ofc=" + ofc + "&stl=" + stl
				+ "&ter=0&dop=0").openStream().close();
	}

	String title() {
		return shadowOf(dialog()).getTitle().toString();
	}

	@Test
	public void signInListsTheStaffAndTheRightPasswordOpensTheMainScreen() throws Exception {
		StartActivity start = start();
		assertEquals("Seaside restaurant", text(start, R.id.lblStart_st));
		assertEquals("Enter", text(start, R.id.btn_OK_st));
		click(start, R.id.btn_OK_st);
		// Index 1 is the second entry of the staff list the server sent.
		assertEquals("Boris", dialog().getListView().getAdapter().getItem(1));
		pick(1);
		type(R.id.Stol_editText, "2222");
		main = next();
		assertEquals(2, MyAppl.person);
		assertEquals("Boris", text(main, R.id.lbl_main_bottom));
		// The message list also comes from the server at sign-in.
		assertEquals("No salt", MyAppl.messageList.get(0));
	}

	@Test
	public void aWrongPasswordOrNoWifiLetsNobodyIn() throws Exception {
		StartActivity start = start();
		click(start, R.id.btn_OK_st);
		pick(0);
		type(R.id.Stol_editText, "2222");
		// A rejected password finishes the start screen and signs nobody in.
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		assertTrue(start.isFinishing());
		assertEquals(0, MyAppl.person);

		// A null active network means no connection, so the next start screen disables Enter.
		shadowOf(StartApp.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		start = start();
		assertEquals("No Wi-Fi connection", text(start, R.id.lblStart_st));
		assertFalse(start.findViewById(R.id.btn_OK_st).isEnabled());
	}

	@Test
	public void anUnreachableBackOfficeShowsTheErrorText() throws Exception {
		// Stopped before launch, so the staff request fails and the label names the address that
		// was tried.
		office.stop();
		StartActivity start = start();
		assertEquals("No connection to the back office 127.0.0.1:" + office.port(), text(start, R.id.lblStart_st));
	}

	@Test
	public void anAddressSetInTheSettingsFetchesTheStaffAgain() throws Exception {
		// With ipAdr cleared the start screen offers Demo, and the settings field shows its
		// default of 192.168.0.0.
		PreferenceManager.getDefaultSharedPreferences(StartApp.app()).edit().clear().commit();
		StartActivity start = start();
		assertEquals("Demo", text(start, R.id.btn_OK_st));
		click(start, R.id.btn_Sett_st);
		SettingsActivity settings = next();
		@SuppressWarnings("deprecation")
		EditTextPreference ipAdr = (EditTextPreference) settings.findPreference("ipAdr");
		assertEquals("192.168.0.0", ipAdr.getText());
		// setText saves to the default preferences. finishInto then hands the result back to the
		// start screen, which fetches the staff again from the new address.
		ipAdr.setText("127.0.0.1:" + office.port());
		settings.finish();
		finishInto(start, settings);
		assertEquals("Seaside restaurant", text(start, R.id.lblStart_st));
		assertEquals("Enter", text(start, R.id.btn_OK_st));
	}

	@Test
	public void panelsAndPagesComeFromTheBackOffice() throws Exception {
		signIn();
		assertEquals("Kitchen", text(main, R.id.btn_Menu));
		assertEquals("Greek salad", key(1, R.id.btnTovarName));
		click(panel(2));
		assertEquals("Borscht", key(1, R.id.btnTovarName));
		click(main, R.id.btn_Menu);
		assertEquals("Ice cream", panel(10).getText().toString());
		// With the server gone Menu only shows the error toast and stays usable, and the selected
		// panel number still changes to 3.
		office.stop();
		click(main, R.id.btn_Menu);
		assertEquals("No connection to the back office 127.0.0.1:" + office.port(), ShadowToast.getTextOfLatestToast());
		assertTrue(main.findViewById(R.id.btn_Menu).isEnabled());
		click(panel(3));
		assertEquals(3, MyAppl.panel);
	}

	@Test
	public void findAsksTheBackOfficeAndAddsThePickedDish() throws Exception {
		signIn();
		click(main, R.id.btn_Findname);
		type(R.id.HandMsg_editText, "Salad");
		assertEquals("Find by name: 'Salad'", title());
		assertEquals("Tuna salad", dialog().getListView().getAdapter().getItem(3));
		pick(3);
		// Picking "Tuna salad" moves to level 2, where it is key 2, and adds one unit of it there.
		assertEquals(2, MyAppl.level);
		assertEquals("1", key(2, R.id.lblKol));
	}

	ZakazActivity send() throws Exception {
		// Returns the order screen once send is pressed, with the table dialog it opens left
		// showing.
		click(main, R.id.btn_Zakaz);
		ZakazActivity order = next();
		click(order, R.id.butSEND);
		return order;
	}

	/** The back office's answer, then its OK, which clears the local order. */
	void sentOk() throws Exception {
		// The server's answer comes as a dialog; its OK clears the local order, so the total falls
		// to 0.00.
		assertEquals("The order is sent", title());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("0.00", text(main, R.id.lbl_main_Summa));
	}

	@Test
	public void aNewOrderAndThenAnAddOnToItAreSent() throws Exception {
		signIn();
		tapKey(1);
		tapKey(1);
		tapKey(6);
		send();
		type(R.id.Stol_editText, "5");
		// Table 5 has no open order yet, so the add-on button is hidden.
		assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		answer(AlertDialog.BUTTON_POSITIVE);
		sentOk();
		// The server keys orders as "1-1". Each line holds a dish code, then a quantity in
		// thousandths: two taps of key 1 give 2000, and one tap of key 6, with its 0.250
		// multiplier, gives 250.
		BackOffice.Order order = office.orders.get("1-1");
		assertEquals(5, order.stl);
		assertEquals("1001", order.lines.get(0)[0]);
		assertEquals("2000", order.lines.get(0)[1]);
		assertEquals("250", order.lines.get(1)[1]);

		tapKey(3);
		send();
		type(R.id.Stol_editText, "5");
		// The neutral button lists table 5's open orders; picking the first adds the lines to
		// order 1-1, so no second order is made.
		answer(AlertDialog.BUTTON_NEUTRAL);
		pick(0);
		sentOk();
		assertEquals(1, office.orders.size());
		// order is the same object the server keeps in its map, so the add-on line appears in it
		// as the third line.
		assertEquals("1003", order.lines.get(2)[0]);
	}

	@Test
	public void aSendThatFailsKeepsTheOrder() throws Exception {
		signIn();
		tapKey(1);
		// Stopped before sending, so the request fails.
		office.stop();
		send();
		type(R.id.Stol_editText, "5");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("The order is not sent", title());
		// The unsent order stays: one Greek salad at 85.00.
		assertEquals("85.00", text(main, R.id.lbl_main_Summa));
	}

	@Test
	public void theTablesScreenListsOnlyThisWaitersOrders() throws Exception {
		// Two orders arrive, one for waiter 1 at table 5 and one for waiter 2 at table 7. Only the
		// first belongs to the waiter signed in.
		sent("1001*2000*0*%7C2001*1000*0*Spicy", 1, 5);
		sent("5001*1000*0*", 2, 7);
		signIn();
		ListView list = tables().findViewById(R.id.my_stoly_view);
		assertEquals(1, list.getAdapter().getCount());
		Cursor row = (Cursor) list.getAdapter().getItem(0);
		assertEquals(5, row.getInt(row.getColumnIndexOrThrow("stl")));
		// 2 × 85.00 for the Greek salad plus 65.00 for the one unit of 2001 gives 235.00.
		assertEquals("235.00", row.getString(row.getColumnIndexOrThrow("sum")));
	}

	@Test
	public void anOrderOpensItsLinesOnTheBillScreen() throws Exception {
		sent("1001*2000*0*%7C2001*1000*0*Spicy", 1, 5);
		signIn();
		ListView lines = bill(tables(), 0).findViewById(R.id.my_kassa_view);
		assertEquals(2, lines.getAdapter().getCount());
		Map<?, ?> first = (Map<?, ?>) lines.getAdapter().getItem(0);
		assertEquals("Greek salad", first.get("NAME"));
		assertEquals("2", first.get("KOL"));
		assertEquals("85.00", first.get("PRICE"));
	}

	@Test
	public void controlPrintReachesTheBackOffice() throws Exception {
		sent("1001*2000*0*", 1, 5);
		signIn();
		click(tables(), R.id.butKontr);
		// The server writes the control print to System.out. It is captured only during the OK
		// click, and finally restores the console even if the click throws.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			answer(AlertDialog.BUTTON_POSITIVE);
		} finally {
			System.setOut(console);
		}
		// On failure the message shows what was printed.
		assertTrue(printed.toString(), printed.toString().contains("order 1-1, table 5, waiter Anna"));
	}

	@Test
	public void withoutThePrintFlagTheBillCannotBeIssued() throws Exception {
		// With printFlag 0 the bill cannot be issued, yet the add-on button stays enabled.
		office.printFlag = 0;
		sent("1001*2000*0*", 1, 5);
		signIn();
		KassaActivity bill = bill(tables(), 0);
		assertFalse(bill.findViewById(R.id.but_RUN).isEnabled());
		assertTrue(bill.findViewById(R.id.but_DZK).isEnabled());
	}

	/** Issues the bill of the order in that row; the bill screen then hands back to the tables. */
	void issueBill(StolActivity tables, int row) throws Exception {
		KassaActivity bill = bill(tables, row);
		click(bill, R.id.but_RUN);
		answer(AlertDialog.BUTTON_POSITIVE);
		// The bill screen finishes, and its result makes the tables screen reload.
		finishInto(tables, bill);
	}

	@Test
	public void theBillIsIssuedAndTheTablesReload() throws Exception {
		sent("1001*2000*0*", 1, 5);
		signIn();
		StolActivity tables = tables();
		issueBill(tables, 0);
		// akt 2 marks the issued bill on the server, and the reloaded row shows stat "СЧЁТ".
		assertEquals(2, office.orders.get("1-1").akt);
		Cursor row = (Cursor) ((ListView) tables.findViewById(R.id.my_stoly_view)).getAdapter().getItem(0);
		assertEquals("СЧЁТ", row.getString(row.getColumnIndexOrThrow("stat")));
	}

	/** The barcode scanner, another app, answers the scan with this code. */
	void scan(KassaActivity bill, String code) throws Exception {
		click(bill, R.id.but_RUN);
		// The neutral choice starts the scanner's SCAN intent. The test then answers it as the
		// scanner would, with a code and its format.
		answer(AlertDialog.BUTTON_NEUTRAL);
		Intent scan = shadowOf(StartApp.app()).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(bill).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		StartApp.runServices();
	}

	@Test
	public void aKnownDiscountCardGoesWithTheBillOfItsOrderOnlyAndAnUnknownOneIsRefused() throws Exception {
		// Registers an activity that answers the SCAN action in the default category, so the scan
		// intent resolves inside the test.
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		IntentFilter scans = new IntentFilter("com.google.zxing.client.android.SCAN");
		scans.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(StartApp.app().getPackageManager()).addActivityIfNotPresent(scanner);
		shadowOf(StartApp.app().getPackageManager()).addIntentFilterForActivity(scanner, scans);
		sent("1001*2000*0*", 1, 12);
		sent("1003*1000*0*", 1, 3);
		signIn();
		StolActivity tables = tables();
		// Row 1 is order 1-2, whose bill is issued before any card is scanned.
		issueBill(tables, 1);
		KassaActivity bill = bill(tables, 0);
		scan(bill, "4820000000099");
		assertEquals("Unknown discount card", ShadowToast.getTextOfLatestToast());
		// An unknown code is refused and leaves order 1-1 unissued.
		assertEquals(0, office.orders.get("1-1").akt);
		scan(bill, "4820000000017");
		assertEquals(2, office.orders.get("1-1").akt);
		// The known code maps to card "777", and that order's bill is issued with it.
		assertEquals("777", office.orders.get("1-1").card);
		// The bill issued earlier for 1-2 stays without a card.
		assertEquals("", office.orders.get("1-2").card);
	}

	@Test
	public void anAddOnOrderChosenOnTheBillScreenTakesTheNextSend() throws Exception {
		sent("1001*2000*0*", 1, 5);
		signIn();
		StolActivity tables = tables();
		KassaActivity bill = bill(tables, 0);
		click(bill, R.id.but_DZK);
		// Confirming the add-on closes the bill screen, and the tables screen finishes as well,
		// returning to main with the add-on order set.
		answer(AlertDialog.BUTTON_POSITIVE);
		finishInto(tables, bill);
		assertTrue(tables.isFinishing());
		assertEquals("Dop № 1-1", text(main, R.id.lbl_main_top));
		assertEquals("Table 5", text(main, R.id.lbl_main_center));
		tapKey(3);
		// MyContentProvider holds the main screen's lines; the new line takes table 5 from the
		// add-on order.
		try (Cursor line = main.getContentResolver().query(MyContentProvider.CONTENT_URI, null, null, null, null)) {
			line.moveToFirst();
			assertEquals(5, line.getInt(line.getColumnIndexOrThrow("stl")));
		}
		ZakazActivity order = send();
		assertEquals("Dop № 1-1 Table 5", text(order, R.id.txt_zakaz));
		// For an add-on the new-order button is hidden, and the neutral button sends into order
		// 1-1.
		assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		answer(AlertDialog.BUTTON_NEUTRAL);
		sentOk();
		assertEquals("1003", office.orders.get("1-1").lines.get(1)[0]);
		// dopNum goes back to 0 after the add-on is sent, so the next order is a new one.
		assertEquals(0, (int) MyAppl.dopNum);
	}
}
