/*
 * Opens the start screen through the shared test base and expects it to announce demo mode and
 * label its OK button Demo.
 */
package ua.od.restretail.restaurant;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void withNoAddressTheStartScreenOffersTheDemo() throws Exception {
		StartActivity start = start();
		assertEquals("The back-office address is not set: demo mode", text(start, R.id.lblStart_st));
		assertEquals("Demo", text(start, R.id.btn_OK_st));
	}
}
