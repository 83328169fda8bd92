/*
 * Base for the app tests. Its helpers find views, tap them and then call StartApp.runServices, so
 * services and main-thread work settle before the next assertion. Dialog helpers act on the
 * AlertDialog shown last. main holds the MainActivity that a subclass opened. key, keyButton,
 * panel and tables read it, so it must be set before they are used.
 */
package ua.od.restretail.restaurant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as a user does, with StartApp as the device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Null until a subclass signs in or enters the demo.
	 */
	MainActivity main;

	/** The app keeps its session in static fields, which outlive one test in the same sandbox. */
	@Before
	public void newProcess() {
		// panel and level start at 1; the counters, flags and names start at zero, false or empty,
		// and the message list starts as null.
		MyAppl.person = 0;
		MyAppl.personName = "";
		MyAppl.demo = false;
		MyAppl.printSchet = false;
		MyAppl.dopTer = 0;
		MyAppl.dopNum = 0;
		MyAppl.dopStl = 0;
		MyAppl.rsd = 0;
		MyAppl.panel = 1;
		MyAppl.level = 1;
		MyAppl.blokPanel = false;
		MyAppl.messageList = null;
	}

	static StartActivity start() throws Exception {
		// Enters through the manifest's launch intent, the same one StartApp.start uses.
		return StartApp.launch(StartApp.app().getPackageManager().getLaunchIntentForPackage(StartApp.app().getPackageName()));
	}

	/** Opens the screen that the app started last. */
	static <T extends Activity> T next() throws Exception {
		// getNextStartedActivity takes the entry off the queue; when nothing is queued it returns
		// null and launch then fails.
		return StartApp.launch(shadowOf(StartApp.app()).getNextStartedActivity());
	}

	/** The device turns: the screen is made anew and gets back the state that it saved. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T rotate(T screen) {
		for (ActivityController<?> open : StartApp.screens) {
			// recreate destroys and rebuilds through the saved instance state. The same controller
			// stays in screens, so closeFinished still tracks the new activity.
			if (open.get() == screen) return (T) open.recreate().get();
		}
		// Only screens that were opened through StartApp.launch are tracked.
		throw new AssertionError("not open: " + screen);
	}

	/** The screen that the app started last finishes and hands its result to the one that started it. */
	static void finishInto(Activity caller, Activity child) throws Exception {
		// The caller's onActivityResult gets the child's result code and data, so the child must
		// already have set them.
		shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		StartApp.runServices();
	}

	/** A view of the main screen's dish key n. */
	String key(int n, int view) {
		// From the key's button, its parent reaches the sibling views of the same key, such as its
		// quantity or message label.
		return ((TextView) ((View) keyButton(n).getParent()).findViewById(view)).getText().toString();
	}

	View keyButton(int n) {
		// Dish keys are fragments tagged FRGM_n and panels PNFR_n, counted from 1.
		return main.fm.findFragmentByTag("FRGM_" + n).getView().findViewById(R.id.btnTovarName);
	}

	TextView panel(int n) {
		return main.fm.findFragmentByTag("PNFR_" + n).getView().findViewById(R.id.btnPanelName);
	}

	void tapKey(int n) throws Exception {
		click(keyButton(n));
	}

	StolActivity tables() throws Exception {
		click(main, R.id.btn_Stoly);
		return next();
	}

	/** Taps an order on the tables screen, which opens its bill screen. */
	KassaActivity bill(StolActivity tables, int row) throws Exception {
		tapRow(tables.findViewById(R.id.my_stoly_view), row);
		return next();
	}

	static void click(View view) throws Exception {
		view.performClick();
		StartApp.runServices();
	}

	static void longClick(View view) throws Exception {
		view.performLongClick();
		StartApp.runServices();
	}

	static void click(Activity activity, int id) throws Exception {
		click(activity.findViewById(id));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void answer(int button) throws Exception {
		// getButton returns null for a button the dialog does not have, and click then throws.
		click(dialog().getButton(button));
	}

	/** Types into the dialog's field, then presses its OK. */
	static void type(int field, String text) throws Exception {
		((TextView) dialog().findViewById(field)).setText(text);
		answer(AlertDialog.BUTTON_POSITIVE);
	}

	static void pick(int item) throws Exception {
		// Taps a list item of the latest dialog, then settles what the choice started.
		shadowOf(dialog()).clickOnItem(item);
		StartApp.runServices();
	}

	static void tapRow(ListView list, int row) throws Exception {
		// performItemClick needs a row view, so the adapter builds a fresh one; the id passed is
		// the adapter's own id for that row.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
		StartApp.runServices();
	}
}
