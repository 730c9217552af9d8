/*
 * Robolectric tests of the threshold list, page 0 of Configure. The rows are filled by a download
 * from the local server or by direct DbAdapter calls. Helpers tap a row to open its context menu,
 * read the entries, pick one and fill in the name dialog that follows. The tests cover the order
 * and tint of rows on the widget, adding with unique names up to two, renaming, moving and
 * removing, and refreshing over the mobile network or with stored credentials.
 */
package org.fentetra.credito3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The threshold list, page 0 of Configure. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SoglieListTest extends TestSupport {
	private Context app;
	private DbAdapter db;

	@Before
	public void openDb() {
		app = RuntimeEnvironment.getApplication();
		// The test keeps its own DbAdapter open so it can set rows active and count them alongside
		// the UI.
		db = new DbAdapter(app).open();
	}

	private ListView openList() {
		// With no extra, Configure opens on page 0, where this list lives.
		return (ListView) Robolectric.buildActivity(Configure.class).setup().get().findViewById(R.id.soglieList);
	}

	/** Taps the row: its context menu opens. */
	private AlertDialog menu(ListView list, int position) {
		// Moving the main looper's clock on by 100 ms lets delayed work queued by the list run
		// before the row is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The click passes the row's laid-out view, its position and id 0 to the list's item-click
		// listener, which opens the menu dialog.
		list.performItemClick(list.getChildAt(position), position, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Entry labels come from the dialog's list adapter, read with toString.
	 */
	private static List<String> entries(AlertDialog menu) {
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			entries.add(menu.getListView().getAdapter().getItem(i).toString());
		return entries;
	}

	private List<String> entries(ListView list, int position) {
		AlertDialog menu = menu(list, position);
		// The menu is dismissed before its entries are read; the adapter stays readable, and no
		// menu is left open for the next tap.
		menu.dismiss();
		return entries(menu);
	}

	/** Picks the entry in the row's context menu and returns the dialog that it opens, if any. */
	private AlertDialog choose(ListView list, int position, String entry) {
		AlertDialog menu = menu(list, position);
		int index = entries(menu).indexOf(entry);
		// The entry name is the failure message, so a missing entry shows which one.
		assertTrue(entry, index >= 0);
		shadowOf(menu).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void save(AlertDialog dialog, String name) {
		// A null name keeps the text that the dialog suggests.
		if (name != null)
			((EditText) dialog.findViewById(R.id.name_edit)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private View row(ListView list, int position) {
		// A row built fresh from the adapter, with no view to reuse, reflects the current data
		// even before the ListView lays itself out again.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void showsActiveThresholdsFirstAndTinted() throws Exception {
		// A download with addNew fills the four thresholds of the mobile-network line, none of
		// them on the widget yet.
		UtilsAPI.updateSoglieAPI(false, app, "", "", true);
		// Row id 4 goes on the widget as "Dati" with order 1; the list puts active rows first, so
		// it becomes row 0.
		db.setActive(4, 1, "Dati", 1);
		ListView list = openList();
		assertEquals(4, list.getCount());
		View first = row(list, 0);
		assertEquals("Internet 3 GB", text(first, R.id.filter));
		assertEquals("1,2 GB", text(first, R.id.valore));
		assertEquals("Traffico dati nazionale residuo", text(first, R.id.url));
		assertEquals("(Dati)", text(first, R.id.name));
		// An active row carries a tinted ColorDrawable background, and an inactive one has no
		// background.
		assertEquals(Color.argb(96, 0, 128, 128), ((ColorDrawable) first.getBackground()).getColor());
		View second = row(list, 1);
		assertEquals("Credito residuo", text(second, R.id.filter));
		assertEquals("", text(second, R.id.name));
		assertNull(second.getBackground());
		View root = list.getRootView();
		// The footer label repeats the lastupdate string that the download saved.
		assertEquals("Aggiornate al " + prefs.getString("lastupdate", "-"), text(root, R.id.lastUpdateTV));
	}

	@Test
	public void addsUpToTwoThresholdsWithUniqueNames() throws Exception {
		UtilsAPI.updateSoglieAPI(false, app, "", "", true);
		ListView list = openList();
		// rows: Credito residuo, Internet 3 GB, Minuti: 200 al mese, extra soglia - 500 SMS
		assertEquals(Arrays.asList("Aggiungi al widget"), entries(list, 3));
		// Adding opens a name dialog that is already filled with a suggested name, and saving with
		// it moves the row to the top as active.
		AlertDialog dialog = choose(list, 3, "Aggiungi al widget");
		assertEquals("Extrasoglia 500", ((EditText) dialog.findViewById(R.id.name_edit)).getText().toString());
		save(dialog, null);
		assertFalse(dialog.isShowing());
		assertEquals("(Extrasoglia 500)", text(row(list, 0), R.id.name));

		// After the first add, the order is the new active row and then Credito, Internet and
		// Minuti, so the 200-minutes row is now at position 3.
		dialog = choose(list, 3, "Aggiungi al widget");
		assertEquals("200", ((EditText) dialog.findViewById(R.id.name_edit)).getText().toString());
		save(dialog, "Extrasoglia 500");
		// A name already in use keeps the dialog open and shows a toast.
		assertTrue(dialog.isShowing());
		assertEquals("Il nome scelto è già in uso. Per favore scegli un altro nome.", ShadowToast.getTextOfLatestToast());
		save(dialog, "Minuti");
		assertFalse(dialog.isShowing());
		// The second active row is placed after the first one.
		assertEquals("(Minuti)", text(row(list, 1), R.id.name));

		// With two rows on the widget, an inactive row (Credito residuo, now at position 2) offers
		// only the entry that leads to the Pro version.
		assertEquals(Arrays.asList("Max 2 soglie. Acquista Pro!"), entries(list, 2));
		choose(list, 2, "Max 2 soglie. Acquista Pro!");
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().startsWith("market://"));
		// Still two rows are active, since the limit entry added nothing.
		assertEquals(2, db.getSoglieForNotify().getCount());
	}

	@Test
	public void renamesMovesAndRemovesActiveThresholds() throws Exception {
		UtilsAPI.updateSoglieAPI(false, app, "", "", true);
		db.setActive(1, 1, "Credito", 1);
		db.setActive(2, 1, "Minuti", 2);
		ListView list = openList();
		// The last active row can only move up; once moved, the new first row can only move down.
		assertEquals(Arrays.asList("Rinomina soglia", "Sposta su", "Elimina dal widget"), entries(list, 1));
		choose(list, 1, "Sposta su");
		assertEquals("(Minuti)", text(row(list, 0), R.id.name));
		assertEquals(Arrays.asList("Rinomina soglia", "Sposta giù", "Elimina dal widget"), entries(list, 0));

		AlertDialog dialog = choose(list, 0, "Rinomina soglia");
		assertEquals("Minuti", ((EditText) dialog.findViewById(R.id.name_edit)).getText().toString());
		save(dialog, "Voce");
		assertEquals("(Voce)", text(row(list, 0), R.id.name));

		choose(list, 0, "Sposta giù");
		assertEquals("(Credito)", text(row(list, 0), R.id.name));
		assertEquals("(Voce)", text(row(list, 1), R.id.name));

		choose(list, 1, "Elimina dal widget");
		assertEquals("(Credito)", text(row(list, 0), R.id.name));
		assertEquals(1, db.getSoglieForNotify().getCount());
		assertEquals("", text(row(list, 1), R.id.name));

		// the rows after a removed one move up, and a threshold added next comes after them
		save(choose(list, 3, "Aggiungi al widget"), "SMS");
		// After Voce is removed, adding row 3 as SMS places it after Credito; removing Credito
		// then moves SMS to the top.
		choose(list, 0, "Elimina dal widget");
		save(choose(list, 2, "Aggiungi al widget"), "Dati");
		// So Dati, added last, comes after SMS.
		assertEquals("(SMS)", text(row(list, 0), R.id.name));
		assertEquals("(Dati)", text(row(list, 1), R.id.name));
	}

	@Test
	public void theOnlyRowOpensItsMenu() {
		db.setActive((int) db.addSoglia("", "5,00 €", "CREDITO", "Credito residuo", "", 1, 0, 0), 1, "Credito", 1);
		// A single active row has neither move entry.
		assertEquals(Arrays.asList("Rinomina soglia", "Elimina dal widget"), entries(openList(), 0));
	}

	private void refresh(ListView list) throws Exception {
		// The refresh reports its end only by a toast, so the wait is for the toast count to rise.
		final int toasts = ShadowToast.shownToastCount();
		list.getRootView().findViewById(R.id.refreshButton).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
	}

	@Test
	public void syncsOnTheMobileNetwork() throws Exception {
		ListView list = openList();
		// The database starts empty, so the list has no rows before the refresh.
		assertEquals(0, list.getCount());
		refresh(list);
		assertEquals("Soglie sincronizzate", ShadowToast.getTextOfLatestToast());
		assertEquals(4, list.getCount());
		assertEquals("Aggiornate al " + prefs.getString("lastupdate", "-"), text(list.getRootView(), R.id.lastUpdateTV));
		assertEquals("rete mobile", prefs.getString("lastupdateSource", ""));
	}

	@Test
	public void syncsWithTheStoredCredentialsElsewhere() throws Exception {
		// With no mobile network info, the refresh uses the username and password stored in
		// MyPrefsFile, as the "credenziali" source confirms.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		prefs.edit().putString("username", "lucia.bianchi").putString("password", "pass-lucia").commit();
		ListView list = openList();
		refresh(list);
		assertEquals("Soglie sincronizzate", ShadowToast.getTextOfLatestToast());
		// The answer for that account's line has three thresholds.
		assertEquals(3, list.getCount());
		assertEquals("credenziali", prefs.getString("lastupdateSource", ""));

		prefs.edit().putString("password", "sbagliata").commit();
		refresh(list);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Impossibile scaricare le soglie."));
		// A refused refresh keeps the rows already shown and leaves the list visible.
		assertEquals(3, list.getCount());
		assertEquals(View.VISIBLE, list.getVisibility());
	}
}
