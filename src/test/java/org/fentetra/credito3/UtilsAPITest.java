/*
 * Robolectric tests that call UtilsAPI.updateSoglieAPI directly against the local server from
 * TestSupport. They check its return codes, the lastupdate values it keeps in MyPrefsFile, and how
 * addNew decides whether thresholds missing from the database get inserted.
 */
package org.fentetra.credito3;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download that every job's refresh goes through, against the customer area's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UtilsAPITest extends TestSupport {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void answersDoneRefusedOrTryAgain() {
		assertEquals(401, UtilsAPI.updateSoglieAPI(true, app, "lucia.bianchi", "sbagliata", true));
		// Empty credentials are refused with 401 as well, not reported as a failure worth another
		// try.
		assertEquals(401, UtilsAPI.updateSoglieAPI(true, app, "", "", true));
		// A refusal returns before anything is saved, so lastupdateLong is still absent.
		assertFalse(prefs.contains("lastupdateLong"));
		assertEquals(0, UtilsAPI.updateSoglieAPI(true, app, "lucia.bianchi", "pass-lucia", true));
		assertTrue(prefs.getString("lastupdate", "").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
		// The saved time has to lie within 60 seconds of now.
		assertEquals(System.currentTimeMillis(), prefs.getLong("lastupdateLong", 0), 60000);
		assertEquals("credenziali", prefs.getString("lastupdateSource", ""));
		stopAreaClienti();
		// With the server stopped, the connection fails with an IOException, which maps to 9.
		assertEquals(9, UtilsAPI.updateSoglieAPI(false, app, "", "", true));
	}

	@Test
	public void addsMissingThresholdsOnlyWhenAsked() {
		// Without addNew the call still succeeds, but it only updates rows, so an empty database
		// stays empty.
		assertEquals(0, UtilsAPI.updateSoglieAPI(false, app, "", "", false));
		DbAdapter db = new DbAdapter(app).open();
		assertEquals(0, db.getSoglieNumber().getCount());

		UtilsAPI.updateSoglieAPI(false, app, "", "", true);
		Cursor soglie = db.getSoglie();
		assertEquals(4, soglie.getCount());
		soglie.moveToFirst();
		// Column 2 holds the title and column 3 the value, as the answer gave them.
		assertEquals("Credito residuo", soglie.getString(2));
		assertEquals("12,50 €", soglie.getString(3));
		assertEquals(0, soglie.getInt(5));
		assertEquals("", soglie.getString(6));

		// another line's answer updates the thresholds both have and adds none
		UtilsAPI.updateSoglieAPI(true, app, "lucia.bianchi", "pass-lucia", false);
		soglie = db.getSoglie();
		assertEquals(4, soglie.getCount());
		soglie.moveToFirst();
		// The row with the same filter now holds the other line's value, updated in place.
		assertEquals("7,00 €", soglie.getString(3));
		db.close();
	}
}
