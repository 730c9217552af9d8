package org.fentetra.credito3;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import stubs.AreaClienti;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.concurrent.Callable;

/** Starts the customer area's stand-in (stubs/) for each test and points the app at it. */
@Config(shadows = TestSupport.WidgetHost.class)
public abstract class TestSupport {
	/** The widget host's part that Robolectric leaves out: a provider's update reaches its widgets. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	protected HttpServer areaClienti;
	protected SharedPreferences prefs;

	@Before
	public void startAreaClienti() throws Exception {
		areaClienti = AreaClienti.start("stubs/linee.tsv", 0);
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		prefs.edit().putString("baseUrl", "http://127.0.0.1:" + areaClienti.getAddress().getPort() + "/133/").commit();
	}

	/** Stops the stand-in after each test; a test that calls it first finds the customer area out of reach. */
	@After
	public void stopAreaClienti() {
		areaClienti.stop(0);
	}

	/** Runs the main looper until the app's worker thread has brought the condition about. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static ShadowAppWidgetManager widgetHost() {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
	}

	/** Runs UpdateService as Android would for this intent, until it stops itself. */
	protected static void runUpdateService(Intent intent) throws Exception {
		final ServiceController<Widget3Provider.UpdateService> service = Robolectric.buildService(Widget3Provider.UpdateService.class, intent).create().startCommand(0, 1);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
