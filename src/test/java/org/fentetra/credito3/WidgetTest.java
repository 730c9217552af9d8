/*
 * Robolectric tests of the home-screen widget: the broadcasts to Widget3Provider, drawing and
 * downloading in UpdateService, the buttons of WidgetDialog, the retry in ConnectivityReceiver and
 * how DbAdapter handles older database files. install recreates what the first setup leaves
 * behind, a host widget whose id is saved in MyPrefsFile. The before-method marks the setup as
 * done. Most tests then run the service by hand and read the host's view for that id.
 */
package org.fentetra.credito3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The widget, its service, its dialog, the retry on connectivity, the old databases. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends TestSupport {
	private Application app;
	private int id;

	@Before
	public void installWidget() {
		app = RuntimeEnvironment.getApplication();
		// firstStart false marks the setup as done; the first test removes it to check the state
		// before setup.
		prefs.edit().putBoolean("firstStart", false).commit();
	}

	/** The widget as the first setup leaves it. */
	private void install() {
		id = widgetHost().createWidget(Widget3Provider.class, R.layout.widgetloading);
		prefs.edit().putInt("id", id).commit();
		// Services recorded so far are cleared, so later checks see only the ones the test itself
		// causes.
		shadowOf(app).clearStartedServices();
	}

	private static Intent download() {
		// The "updateSoglie" extra asks the service to download before it draws.
		return new Intent(RuntimeEnvironment.getApplication(), Widget3Provider.UpdateService.class).putExtra("updateSoglie", true);
	}

	private View widget() {
		return widgetHost().getViewFor(id);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private Intent nextStartedActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void onUpdateStartsTheServiceOnlyAfterSetupForAnInstalledId() {
		// Before setup, an update for the installed id starts nothing.
		prefs.edit().remove("firstStart").commit();
		install();
		Widget3Provider provider = new Widget3Provider();
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		provider.onReceive(app, update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		assertNull(shadowOf(app).getNextStartedService());
		prefs.edit().putBoolean("firstStart", false).commit();
		// After setup, an id other than the saved one still starts nothing.
		provider.onReceive(app, update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id + 1}));
		assertNull(shadowOf(app).getNextStartedService());
		provider.onReceive(app, update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		assertEquals(Widget3Provider.UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void drawsTheActiveThresholdsWithTheChosenLook() throws Exception {
		install();
		DbAdapter db = new DbAdapter(app).open();
		// The 1 in seventh place puts each row on the widget; UtilsAPI passes 0 there for rows not
		// on it yet.
		db.addSoglia("Credito", "12,50 €", "CREDITO", "Credito residuo", "", 1, 1, 0);
		db.addSoglia("Dati", "1,2 GB", "DATI3GB", "Internet 3 GB", "", 1, 1, 0);
		// Row id 2 gets order 0, so Dati is drawn before Credito.
		db.setOrder(2, 0);
		// fontDim 0 is expected to give text size 9. lastupdateLong is 86400000 × 365 =
		// 31,536,000,000 ms, formatted as day and time on the widget. lasttrySuccess false makes
		// the exclamation mark show.
		prefs.edit().putInt("fontDim", 0).putBoolean("visualizzaLastUp", true).putLong("lastupdateLong", 86400000L * 365).putBoolean("lasttrySuccess", false).commit();
		runUpdateService(new Intent(app, Widget3Provider.UpdateService.class));
		TextView text = (TextView) widget().findViewById(R.id.textview_widget);
		assertEquals("Dati 1,2 GB\nCredito 12,50 €", text.getText().toString().trim());
		assertEquals(9f, text.getTextSize(), 0.01);
		assertEquals(new java.text.SimpleDateFormat("dd/MM HH:mm").format(new java.util.Date(86400000L * 365)), text(widget(), R.id.lastup_widget));
		assertEquals(View.VISIBLE, widget().findViewById(R.id.exclamation_mark).getVisibility());
		assertEquals(View.GONE, widget().findViewById(R.id.refresh_mark).getVisibility());
		// A tap on the widget opens WidgetDialog with the widget id.
		widget().performClick();
		Intent dialog = nextStartedActivity();
		assertEquals(WidgetDialog.class.getName(), dialog.getComponent().getClassName());
		assertEquals(id, dialog.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		// With both rows off the widget there is nothing to draw, so the error text shows and the
		// time field is empty.
		db.setActive(1, 0, "");
		db.setActive(2, 0, "");
		db.close();
		runUpdateService(new Intent(app, Widget3Provider.UpdateService.class));
		assertEquals("Errore. Hai aggiunto almeno una soglia al widget?", text(widget(), R.id.textview_widget));
		assertEquals("", text(widget(), R.id.lastup_widget));
	}

	@Test
	public void downloadsThenDrawsTheNewValues() throws Exception {
		install();
		DbAdapter db = new DbAdapter(app).open();
		db.addSoglia("Credito", "1,00 €", "CREDITO", "Credito residuo", "", 1, 1, 0);
		// The answer replaces 1,00 € with 12,50 € in the same row, and a count of 1 shows that
		// this download adds none of the other thresholds.
		runUpdateService(download());
		assertEquals("Credito 12,50 €", text(widget(), R.id.textview_widget).trim());
		assertEquals(1, db.getSoglieNumber().getCount());
		db.close();
		assertTrue(prefs.getBoolean("lasttrySuccess", false));
		assertFalse(prefs.getString("lasttry", "").isEmpty());
		assertEquals(View.GONE, widget().findViewById(R.id.exclamation_mark).getVisibility());
		long inHalfAnHour = System.currentTimeMillis() + 30 * 60000;
		// The next alarm must fall about 30 minutes ahead, allowing one minute either way.
		assertEquals(inHalfAnHour, alarms().peekNextScheduledAlarm().getTriggerAtMs(), 60000);
	}

	@Test
	public void aFailedDownloadShowsTheMarkAndWaitsForTheNetwork() throws Exception {
		install();
		stopAreaClienti();
		runUpdateService(download());
		assertFalse(prefs.getBoolean("lasttrySuccess", true));
		assertEquals(View.VISIBLE, widget().findViewById(R.id.exclamation_mark).getVisibility());
		// A failed download turns on ConnectivityReceiver, so a returning network can trigger a
		// retry.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, ConnectivityReceiver.class)));
	}

	@Test
	public void removingTheLastWidgetCancelsTheAlarm() throws Exception {
		// With no widget installed, running the service and then deleting a widget leaves no
		// alarm.
		runUpdateService(new Intent(app, Widget3Provider.UpdateService.class));
		Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3);
		new Widget3Provider().onReceive(app, deleted);
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		install();
		runUpdateService(new Intent(app, Widget3Provider.UpdateService.class));
		new Widget3Provider().onReceive(app, deleted);
		// With the installed widget still known, the same deletion leaves its one alarm in place.
		assertEquals(1, alarms().getScheduledAlarms().size());
	}

	private WidgetDialog openDialog(int widgetId) {
		Intent intent = new Intent(app, WidgetDialog.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(WidgetDialog.class, intent).setup().get();
	}

	@Test
	public void theDialogForcesADownloadForTheInstalledWidget() throws Exception {
		install();
		// The preset strings let the dialog's labels be compared word for word.
		prefs.edit().putString("lastupdate", "17/12/2026 10:00:00").putString("lastupdateSource", "rete mobile").putString("lasttry", "17/12/2026 10:30:00").commit();
		WidgetDialog dialog = openDialog(id);
		View root = dialog.getWindow().getDecorView();
		assertEquals("Dati aggiornati al 17/12/2026 10:00:00 (rete mobile)", text(root, R.id.lastupdate));
		assertEquals("Ultimo tentativo: 17/12/2026 10:30:00", text(root, R.id.lasttry));
		// The button for turning data back on stays hidden while dataDisabled is unset.
		assertEquals(View.GONE, dialog.findViewById(R.id.abilitaapn_button).getVisibility());
		dialog.findViewById(R.id.update_button).performClick();
		assertTrue(dialog.isFinishing());
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("updateSoglie", false));

		// For an id that is not installed, the update button starts no service.
		openDialog(id + 1).findViewById(R.id.update_button).performClick();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void theDialogOpensTheSettingsAndTheCustomerArea() {
		// install is not called here, so id is 0; these buttons work without an installed widget.
		Intent configure = clickInDialog(R.id.configure_button);
		assertEquals(Configure.class.getName(), configure.getComponent().getClassName());
		// The settings open on page 0, the threshold list.
		assertEquals(0, configure.getIntExtra("fragment", -1));
		assertEquals("https://ac3.tre.it/133/costi-e-soglie.jsp", clickInDialog(R.id.area_button).getDataString());
		assertEquals("https://areaclienti3.tre.it", clickInDialog(R.id.areaweb_button).getDataString());

		// With dataDisabled set, the dialog shows the button that turns mobile data back on.
		prefs.edit().putBoolean("dataDisabled", true).commit();
		WidgetDialog dialog = openDialog(id);
		Button apn = (Button) dialog.findViewById(R.id.abilitaapn_button);
		assertEquals(View.VISIBLE, apn.getVisibility());
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDataEnabled(false);
		apn.performClick();
		// The click clears the flag and turns data on through TelephonyManager.
		assertFalse(prefs.getBoolean("dataDisabled", true));
		assertTrue(tm.isDataEnabled());
		assertTrue(dialog.isFinishing());
	}

	private Intent clickInDialog(int button) {
		WidgetDialog dialog = openDialog(id);
		dialog.findViewById(button).performClick();
		assertTrue(dialog.isFinishing());
		return shadowOf(dialog).getNextStartedActivity();
	}

	@Test
	public void retriesWhenTheNetworkComesBack() {
		install();
		ComponentName receiver = new ComponentName(app, ConnectivityReceiver.class);
		app.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", connected);

		// A last update from just now is recent enough, so a reconnect starts nothing.
		prefs.edit().putLong("lastupdateLong", System.currentTimeMillis()).commit();
		new ConnectivityReceiver().onReceive(app, change);
		assertNull(shadowOf(app).getNextStartedService());

		// A last update 31 minutes old starts a download, and the receiver turns itself off with
		// DONT_KILL_APP.
		prefs.edit().putLong("lastupdateLong", System.currentTimeMillis() - 31 * 60000).commit();
		new ConnectivityReceiver().onReceive(app, change);
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("updateSoglie", false));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
		assertEquals(PackageManager.DONT_KILL_APP, shadowOf(app.getPackageManager()).getComponentEnabledSettingFlags(receiver));
	}

	/** A database of the given old version, one threshold in it. */
	private void oldDatabase(int version) {
		// The database file "data" is written by hand with an old schema, one active row and the
		// given version, so DbAdapter.open has to upgrade it.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("data"), null);
		old.execSQL("CREATE TABLE soglie (_id integer primary key autoincrement, name text, value text, filter text not null, desc text, datarequired boolean, active boolean, lastupdate integer, notifica boolean, isless boolean, valuenotifica integer, ordine integer default 100, disabledata boolean default 0)");
		old.execSQL("INSERT INTO soglie (name, value, filter, active) VALUES ('Credito', '5 €', 'CREDITO', 1)");
		old.setVersion(version);
		old.close();
		// Credentials are stored so the tests can see whether the upgrade keeps them.
		prefs.edit().putString("username", "mario.rossi").putString("password", "segreta1").commit();
	}

	@Test
	public void anUpgradedDatabaseAsksForANewSetup() throws Exception {
		install();
		// At version 9 the upgrade drops the rows, sets reconfigure and keeps the credentials.
		oldDatabase(9);
		DbAdapter db = new DbAdapter(app).open();
		assertEquals(0, db.getSoglieNumber().getCount());
		db.close();
		assertTrue(prefs.getBoolean("reconfigure", false));
		assertEquals("mario.rossi", prefs.getString("username", ""));
		// The upgrade started the update service, which draws the prompt to configure; tapping the
		// widget then opens FirstConfigure.
		runUpdateService(shadowOf(app).getNextStartedService());
		assertEquals("Tocca per configurare", text(widget(), R.id.textview_widget));
		widget().performClick();
		assertEquals(FirstConfigure.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anUpgradeFromVersion8DropsTheCredentials() {
		// At version 8 the upgrade also removes the stored username and password.
		oldDatabase(8);
		DbAdapter db = new DbAdapter(app).open();
		assertEquals(0, db.getSoglieNumber().getCount());
		db.close();
		assertTrue(prefs.getBoolean("reconfigure", false));
		assertFalse(prefs.contains("username"));
		assertFalse(prefs.contains("password"));
	}
}
