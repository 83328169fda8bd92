/*
 * Drives every job of the demo. With no address in the settings, the start screen's button enters
 * demo mode straight away, and the app reads its menus, orders and bills from data it carries. The
 * tests check the main screen's keys, panels and totals, the keypad, the order screen, and the
 * tables and bill screens. In demo every send only shows a toast and starts no service. demo()
 * sets main, which total and the AppTestBase helpers read.
 */
package ua.od.restretail.restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Every job of the demo, from the start screen's Demo button, on the data the app ships. */
public class DemoTest extends AppTestBase {

	MainActivity demo() throws Exception {
		// In demo Enter asks for no password and opens the main screen at once.
		click(start(), R.id.btn_OK_st);
		return main = next();
	}

	String total() {
		return text(main, R.id.lbl_main_Summa);
	}

	@Test
	public void demoStartsTheMainScreenWithItsMessages() throws Exception {
		demo();
		assertEquals("Demo mode: nothing is sent", ShadowToast.getTextOfLatestToast());
		assertEquals(1, MyAppl.person);
		assertEquals("Demo waiter", text(main, R.id.lbl_main_bottom));
		assertEquals("DEMO", text(main, R.id.lbl_main_top));
		assertEquals("No salt", MyAppl.messageList.get(0));
		// The last message is the delete entry, which the keypad test picks later to clear a
		// message.
		assertEquals("= Delete the message =", MyAppl.messageList.get(MyAppl.messageList.size() - 1));
	}

	@Test
	public void panelsStepTheirLevelsAndMenuSwapsTheMenus() throws Exception {
		demo();
		assertEquals("Salads", panel(1).getText().toString());
		assertEquals("Greek salad", key(1, R.id.btnTovarName));
		click(panel(2));
		assertEquals("Borscht", key(1, R.id.btnTovarName));
		// Tapping the current panel again steps to level 2, whose first key is empty; a long click
		// steps back to level 1.
		click(panel(2));
		assertEquals(2, MyAppl.level);
		assertEquals("", key(1, R.id.btnTovarName));
		longClick(panel(2));
		assertEquals(1, MyAppl.level);
		assertEquals("Borscht", key(1, R.id.btnTovarName));
		// Both taps come before services run, so panel 3's tap arrives while panel 1 is still
		// loading.
		panel(1).performClick();
		panel(3).performClick(); // ignored while panel 1 loads
		StartApp.runServices();
		assertEquals(1, MyAppl.panel);
		// Menu swaps the kitchen for the bar, whose panels are numbered from 13.
		click(main, R.id.btn_Menu);
		assertEquals(13, MyAppl.panel);
		assertEquals("Bar", text(main, R.id.btn_Menu));
		assertEquals("Beer", panel(1).getText().toString());
		assertEquals("Lager 0.5", key(1, R.id.btnTovarName));
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeTheMainScreenHasSixRowsOfFiveKeys() throws Exception {
		demo();
		// In landscape keys 1 to 5 share one row and key 6 starts the next. Each key is the grid's
		// width divided by 5 and its height divided by 6, both by integer division.
		assertSame(main.frameKey[1].getParent(), main.frameKey[5].getParent());
		assertNotSame(main.frameKey[1].getParent(), main.frameKey[6].getParent());
		assertEquals(main.tableKeys.getWidth() / 5, main.frameKey[1].getLayoutParams().width);
		assertEquals(main.tableKeys.getHeight() / 6, main.frameKey[30].getLayoutParams().height);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void longNamesGetAFontSmallerThanTheLayoutsOnADenseScreen() throws Exception {
		demo();
		// xhdpi has density 2.0, so 14sp is 28 px and a long name gets 28 / 1.2 ≈ 23.33 px; the
		// panel's 13sp is 26 px and ≈ 21.67 px.
		float dishFont = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, main.getResources().getDisplayMetrics());
		assertEquals(dishFont, ((TextView) keyButton(1)).getTextSize(), 0.01);
		assertEquals(dishFont / 1.2, ((TextView) keyButton(2)).getTextSize(), 0.01);
		float panelFont = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, main.getResources().getDisplayMetrics());
		assertEquals(panelFont, panel(1).getTextSize(), 0.01);
		assertEquals(panelFont / 1.2, panel(3).getTextSize(), 0.01);
	}

	@Test
	public void aTapAddsOneUnitOrTheDishMultiplier() throws Exception {
		demo();
		tapKey(1);
		tapKey(1);
		assertEquals("2", key(1, R.id.lblKol));
		// Two Greek salads at 85.00 make 170.00. Key 6 adds 0.25 of a unit, raising the total by
		// 45.00, so its dish costs 180.00 a unit.
		assertEquals("170.00", total());
		assertEquals("X 0.250", key(6, R.id.lblKolUp));
		tapKey(6);
		assertEquals("0.25", key(6, R.id.lblKol));
		assertEquals("215.00", total());
	}

	@Test
	public void theKeypadSetsQuantityFractionAndMessagesThenDeletes() throws Exception {
		demo();
		longClick(keyButton(1));
		KeyActivity keys = next();
		assertEquals("Greek salad", text(keys, R.id.lbl_Nominal));
		click(keys, R.id.but_2);
		click(keys, R.id.but_5);
		// Digits append: 2 then 5 make 25.
		assertEquals("25", text(keys, R.id.lbl_Kolvo));
		keys = rotate(keys);
		assertEquals("25", text(keys, R.id.lbl_Kolvo));
		// A long click on a digit replaces the entry with it.
		longClick(keys.findViewById(R.id.but_3));
		assertEquals("3", text(keys, R.id.lbl_Kolvo));
		click(keys, R.id.but_C);
		click(keys, R.id.but_2);
		click(keys, R.id.but_Dec);
		pick(5);
		// With 2 entered, item 5 of the fraction list gives 2.50.
		assertEquals("2.50", text(keys, R.id.lbl_Kolvo));
		click(keys, R.id.but_Msg);
		pick(0);
		longClick(keys.findViewById(R.id.but_Msg));
		// A long click on Msg asks for free text, which is added after the picked message.
		type(R.id.HandMsg_editText, "hot");
		assertEquals("No salt hot", text(keys, R.id.lbl_Msg));
		click(keys, R.id.but_OK);
		finishInto(main, keys);
		assertEquals("2.50", key(1, R.id.lblKol));
		assertEquals("No salt hot", key(1, R.id.lblMsg));
		// 2.50 × 85.00 = 212.50.
		assertEquals("212.50", total());

		longClick(keyButton(1));
		keys = next();
		click(keys, R.id.but_Msg);
		// Picking the last entry clears the message; del then removes the line, so the key and
		// total become empty.
		pick(MyAppl.messageList.size() - 1);
		assertEquals("", text(keys, R.id.lbl_Msg));
		click(keys, R.id.but_del);
		finishInto(main, keys);
		assertEquals("", key(1, R.id.lblKol));
		assertEquals("0.00", total());
	}

	@Test
	public void aMessageAloneKeepsTheQuantityAndSplitStartsANewPartWithoutMessages() throws Exception {
		demo();
		tapKey(1);
		longClick(keyButton(1));
		KeyActivity keys = next();
		click(keys, R.id.but_Msg);
		pick(1);
		// A message with no digits keeps the quantity at 1.
		click(keys, R.id.but_OK);
		finishInto(main, keys);
		assertEquals("1", key(1, R.id.lblKol));
		assertEquals("Spicy", key(1, R.id.lblMsg));
		click(main, R.id.btn_Rasdel);
		answer(AlertDialog.BUTTON_POSITIVE);
		// After a split, rsd is 1 and the keys show no messages; the next tap adds a second line
		// in part 1, and the key sums both lines to 2.
		assertEquals(1, MyAppl.rsd);
		assertEquals("", key(1, R.id.lblMsg));
		tapKey(1);
		assertEquals("2", key(1, R.id.lblKol));
		// Sorted by rsd, the first line is part 0: 1000 thousandths, one unit, with "Spicy"; the
		// last is part 1.
		try (Cursor lines = main.getContentResolver().query(MyContentProvider.CONTENT_URI, null, null, null, "rsd")) {
			assertEquals(2, lines.getCount());
			lines.moveToFirst();
			assertEquals(1000, lines.getInt(lines.getColumnIndexOrThrow("intkol")));
			assertEquals("Spicy", lines.getString(lines.getColumnIndexOrThrow("msg")));
			lines.moveToLast();
			assertEquals(1, lines.getInt(lines.getColumnIndexOrThrow("rsd")));
		}
	}

	@Test
	public void findByNameNeedsTwoLettersAndAddsThePickedDish() throws Exception {
		demo();
		click(main, R.id.btn_Findname);
		// One letter is refused before any search runs.
		type(R.id.HandMsg_editText, "b");
		assertEquals("Enter at least two letters", ShadowToast.getTextOfLatestToast());
		click(main, R.id.btn_Findname);
		type(R.id.HandMsg_editText, "pizza");
		assertEquals("Nothing found", ShadowToast.getTextOfLatestToast());
		click(main, R.id.btn_Findname);
		panel(1).performClick(); // its next page comes through the same service, just before the find
		type(R.id.HandMsg_editText, "Borsch");
		assertEquals(1, dialog().getListView().getAdapter().getCount());
		assertEquals("Borscht", dialog().getListView().getAdapter().getItem(0));
		pick(0);
		// The find opens Borscht's panel 2 and adds one at 65.00.
		assertEquals(2, MyAppl.panel);
		assertEquals("1", key(1, R.id.lblKol));
		assertEquals("65.00", total());
	}

	@Test
	public void aTapOnTheTotalOffersTheProductPage() throws Exception {
		demo();
		click(main, R.id.frame_Summa);
		answer(AlertDialog.BUTTON_POSITIVE);
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// OK opens the landing page from R.string.label_landing through ACTION_VIEW.
		assertEquals(main.getString(R.string.label_landing), page.getDataString());
	}

	ZakazActivity order() throws Exception {
		click(main, R.id.btn_Zakaz);
		return next();
	}

	@Test
	public void theOrderListsItsLinesAndALineGoesThroughTheKeypad() throws Exception {
		demo();
		tapKey(1);
		tapKey(3);
		longClick(keyButton(6));
		KeyActivity keys = next();
		click(keys, R.id.but_C);
		click(keys, R.id.but_Dec);
		pick(2); // 0.200 of its 0.250 portion
		click(keys, R.id.but_OK);
		finishInto(main, keys);
		ZakazActivity order = order();
		ListView lines = order.findViewById(R.id.my_list_view);
		assertEquals(3, lines.getAdapter().getCount());
		assertEquals("0.05", ((TextView) lines.getAdapter().getView(2, null, lines).findViewById(R.id.textKol)).getText().toString());
		assertEquals("164.00", text(order, R.id.summaZakaz));
		// The cursor shown before the edit; once the keypad returns, the list gets a new cursor
		// and this one must be closed.
		Cursor shown = ((CursorAdapter) lines.getAdapter()).getCursor();
		tapRow(lines, 0);
		keys = next();
		assertEquals("Greek salad", text(keys, R.id.lbl_Nominal));
		click(keys, R.id.but_3);
		click(keys, R.id.but_OK);
		finishInto(order, keys);
		assertEquals("419.00", text(order, R.id.summaZakaz));
		assertEquals("419.00", total());
		assertTrue(shown.isClosed());
	}

	@Test
	public void theOrdersTotalAndButtonsShowWholeOnASmallAndATallScreen() throws Exception {
		demo();
		tapKey(1);
		// A small screen of 320×470dp and a tall one of 411×891dp.
		for (String screen : new String[] {"w320dp-h470dp", "w411dp-h891dp"}) {
			RuntimeEnvironment.setQualifiers(screen);
			ZakazActivity order = order();
			for (int id : new int[] {R.id.summaZakaz, R.id.butCLR, R.id.butMENU, R.id.butSEND}) {
				View view = order.findViewById(id);
				int shown = view.getHeight();
				// Each view is measured at its laid-out width with unlimited height, and the
				// height it got must be at least what it needs.
				view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
				assertTrue(screen + ": " + view.getMeasuredHeight() + " needed, " + shown + " shown", shown > 0 && shown >= view.getMeasuredHeight());
			}
		}
	}

	@Test
	public void clearingAsksFirstAndAnEmptyOrderOnlySaysSo() throws Exception {
		demo();
		ZakazActivity order = order();
		click(order, R.id.butCLR);
		// An empty order only shows a toast and the order screen closes itself.
		assertEquals("The order is empty", ShadowToast.getTextOfLatestToast());
		assertTrue(order.isFinishing());
		tapKey(1);
		order = order();
		click(order, R.id.butCLR);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("0.00", total());
		assertEquals("", key(1, R.id.lblKol));
	}

	@Test
	public void sendingInTheDemoChecksTheTableOffersItsOpenOrdersAndSendsNothing() throws Exception {
		demo();
		tapKey(1);
		ZakazActivity order = order();
		click(order, R.id.butSEND);
		type(R.id.Stol_editText, "12345");
		// Five digits are refused; a table number has 1 to 4 digits.
		assertEquals("Enter a table number of 1 to 4 digits", ShadowToast.getTextOfLatestToast());
		click(order, R.id.butSEND);
		type(R.id.Stol_editText, "5");
		answer(AlertDialog.BUTTON_NEUTRAL);
		// Table 5 has one open order in the demo data, order 1-1002.
		assertEquals(1, dialog().getListView().getAdapter().getCount());
		assertTrue(((String) dialog().getListView().getAdapter().getItem(0)).contains("1-1002"));
		// Picked without settling; assertNothingSent idles the looper itself and checks that no
		// service was started.
		shadowOf(dialog()).clickOnItem(0);
		assertNothingSent();
	}

	@Test
	public void theTablesScreenListsTheWaitersOpenOrders() throws Exception {
		demo();
		StolActivity tables = tables();
		assertEquals("Open orders: Demo waiter", text(tables, R.id.txt_stoly));
		ListView list = tables.findViewById(R.id.my_stoly_view);
		assertEquals(3, list.getAdapter().getCount());
		Cursor rows = (Cursor) list.getAdapter().getItem(0);
		assertEquals("СЧЁТ", rows.getString(rows.getColumnIndexOrThrow("stat")));
		rows.moveToNext();
		assertEquals("скидка -10%", rows.getString(rows.getColumnIndexOrThrow("skid")));
		rows.moveToNext();
		assertEquals("д.карта 12345", rows.getString(rows.getColumnIndexOrThrow("skid")));
	}

	@Test
	public void anOrderOpensItsBillAndTheBillScreenOnlyShowsDemoToasts() throws Exception {
		demo();
		StolActivity tables = tables();
		ListView rows = tables.findViewById(R.id.my_stoly_view);
		// This tap runs no services, so the tap on row 2 below comes while the first bill is still
		// loading.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, rows.getAdapter().getItemId(1));
		KassaActivity bill = bill(tables, 2); // a second tap while the first bill loads
		// Clears the toasts shown so far, so each assertNothingSent below sees only the toast from
		// its button.
		ShadowToast.reset();
		assertEquals("140.00", text(bill, R.id.text_SUM));
		ListView lines = bill.findViewById(R.id.my_kassa_view);
		assertEquals(2, lines.getAdapter().getCount());
		assertEquals("Bread", ((java.util.Map<?, ?>) lines.getAdapter().getItem(1)).get("NAME"));
		assertEquals("Pre-check", text(bill, R.id.but_RUN));
		// Both choices of the pre-check dialog send nothing.
		for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL}) {
			click(bill, R.id.but_RUN);
			dialog().getButton(button).performClick();
			assertNothingSent();
		}
		click(bill, R.id.but_DZK);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNothingSent();
		// In the demo the add-on choice leaves dopNum at 0.
		assertEquals(0, (int) MyAppl.dopNum);
	}

	static void assertNothingSent() {
		// Idling shows the toasts the handlers posted. The reset makes the next check start empty,
		// and peek confirms that no service was started.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Demo mode: nothing is sent", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		assertNull(shadowOf(StartApp.app()).peekNextStartedService());
	}

	@Test
	public void controlPrintInTheDemoOnlyShowsAToast() throws Exception {
		demo();
		StolActivity tables = tables();
		click(tables, R.id.butKontr);
		ShadowToast.reset();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNothingSent();
	}

	@Test
	public void aBillAlreadyIssuedCannotBeIssuedAgain() throws Exception {
		demo();
		StolActivity tables = tables();
		KassaActivity bill = bill(tables, 0);
		// Row 0 is the order whose stat is "СЧЁТ", so its bill is already issued: RUN shows that
		// and is disabled, and so is the add-on button.
		assertEquals("Bill issued", text(bill, R.id.but_RUN));
		assertFalse(bill.findViewById(R.id.but_RUN).isEnabled());
		assertFalse(bill.findViewById(R.id.but_DZK).isEnabled());
	}
}
