/*
 * Robolectric tests of the first setup activity, started as a widget host would start it, with a
 * widget id extra. One test downloads the thresholds from the local customer-area server that
 * TestSupport starts. It then presses the same button again to finish and checks the saved
 * settings, the OK result carrying the id, the widget's loading text and the opening of Configure.
 * The other test stops the server first, so the download fails and the activity offers the profile
 * page instead.
 */
package org.fentetra.credito3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The first setup, started by the widget host with a new widget id. */
@RunWith(RobolectricTestRunner.class)
public class FirstConfigureTest extends TestSupport {
	/**
	 * setup() runs create, start and resume, so the views are ready before the test touches them.
	 */
	private FirstConfigure start(int widgetId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstConfigure.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(FirstConfigure.class, intent).setup().get();
	}

	@Test
	public void downloadsThenShowsTheThresholds() throws Exception {
		// The id comes from the widget host, so the later check of the host's view for that id
		// reads a real widget.
		int id = widgetHost().createWidget(Widget3Provider.class, R.layout.widgetlayout);
		FirstConfigure activity = start(id);
		assertEquals("https://ac3.tre.it/133/costi-e-soglie.jsp", shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
		final Button listButton = (Button) activity.findViewById(R.id.list_button);
		listButton.performClick();
		// The download runs off the main thread. The button's label changing to the one for
		// viewing marks its end, and waitFor keeps the main looper running while it waits.
		waitFor(() -> listButton.getText().toString().equals("Visualizza soglie"));
		DbAdapter db = new DbAdapter(activity).open();
		// Four rows in a database that started empty show that the setup's download added the
		// missing thresholds and did not only update them.
		assertEquals(4, db.getSoglie().getCount());
		db.close();

		// The same button, now relabelled, completes the setup, so the checks that follow describe
		// what completion saves and starts.
		listButton.performClick();
		assertEquals(id, prefs.getInt("id", 0));
		assertFalse(prefs.getBoolean("firstStart", true));
		assertFalse(prefs.getBoolean("reconfigure", true));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals("Caricamento…", ((TextView) widgetHost().getViewFor(id)).getText().toString());
		assertEquals(Configure.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withNoThresholdsOffersTheProfilePage() throws Exception {
		// Stopping the server before the activity starts makes the download fail with a connection
		// error.
		stopAreaClienti();
		FirstConfigure activity = start(7);
		final Button listButton = (Button) activity.findViewById(R.id.list_button);
		Button verifyButton = (Button) activity.findViewById(R.id.verifica_button);
		listButton.performClick();
		waitFor(() -> verifyButton.getVisibility() == View.VISIBLE);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Impossibile scaricare le soglie"));
		assertEquals("Scarica soglie", listButton.getText().toString());

		verifyButton.performClick();
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://ac3.tre.it/133/profilo.jsp", page.getDataString());
	}
}
