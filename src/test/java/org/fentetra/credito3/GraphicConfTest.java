/*
 * Robolectric tests of the look page of Configure, opened straight on page 1 through the
 * "fragment" extra. pickRed drives the colour picker through its views. The tests check that the
 * preview follows each choice and that pausing the activity writes colours, font size, check boxes
 * and refresh minutes to MyPrefsFile. They also check that the update service then started paints
 * the widget with them.
 */
package org.fentetra.credito3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.fentetra.credito3.colorPickerLibrary.ColorPickerDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The widget's look, page 1 of Configure. */
@RunWith(RobolectricTestRunner.class)
public class GraphicConfTest extends TestSupport {
	private ActivityController<Configure> open() {
		// Configure copies this extra into visibleFragment and shows that page, which the first
		// test checks.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Configure.class).putExtra("fragment", 1);
		return Robolectric.buildActivity(Configure.class, intent).setup();
	}

	private static int color(View view) {
		// setBackgroundColor leaves a ColorDrawable, whose getColor returns the ARGB value for
		// comparing.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	/** Opens the picker of the row, sets its red slider to the given value and presses the button. */
	private static void pickRed(View row, int red, int button) {
		row.performClick();
		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		// The setView content sits in android.R.id.custom. Its first child is the picker's layout,
		// whose child 0 is the swatch and child 1 the alpha slider, so child 2 is the red slider.
		ViewGroup custom = (ViewGroup) picker.findViewById(android.R.id.custom);
		((SeekBar) ((ViewGroup) custom.getChildAt(0)).getChildAt(2)).setProgress(red);
		picker.getButton(button).performClick();
		// Idling the main looper runs the work that the button click posts, so the preview is
		// updated before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savesTheLookAndRedrawsTheWidgetOnLeaving() throws Exception {
		int id = widgetHost().createWidget(Widget3Provider.class, R.layout.widgetloading);
		ActivityController<Configure> controller = open();
		Activity activity = controller.get();
		assertEquals(1, Configure.visibleFragment);
		View preview = activity.findViewById(R.id.previewBackground);
		int before = color(preview);

		pickRed(activity.findViewById(R.id.backgroundColorRL), 255, DialogInterface.BUTTON_NEGATIVE);
		// Cancelling keeps the preview as it was, so the picked colour is discarded.
		assertEquals(before, color(preview));
		pickRed(activity.findViewById(R.id.backgroundColorRL), 255, DialogInterface.BUTTON_POSITIVE);
		// Expected colour: only red is replaced by 255, and alpha, green and blue come from the
		// colour before.
		int red = Color.argb(Color.alpha(before), 255, Color.green(before), Color.blue(before));
		assertEquals(red, color(preview));
		assertEquals(red, color(activity.findViewById(R.id.backgroundColorIV)));

		pickRed(activity.findViewById(R.id.fontColorRL), 0, DialogInterface.BUTTON_POSITIVE);
		// Red set to 0 giving cyan (0xFF00FFFF) shows that the starting font colour had full
		// alpha, green and blue, as white 0xFFFFFFFF does.
		int fontColor = Color.CYAN;
		assertEquals(fontColor, ((TextView) activity.findViewById(R.id.previewTV)).getCurrentTextColor());
		((Spinner) activity.findViewById(R.id.dimfont_spinner)).setSelection(9);
		((CheckBox) activity.findViewById(R.id.lastup_checkbox)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.errore_checkbox)).setChecked(false);
		// Ticking the last-update box shows the time in the preview, and unticking the error box
		// hides the exclamation mark.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.previewTime).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.exclamation_mark).getVisibility());

		// Pausing runs Configure.onPause, which saves the look and starts UpdateService.
		controller.pause();
		assertEquals(red, prefs.getInt("backgroundColor", 0));
		assertEquals(fontColor, prefs.getInt("fontColor", 0));
		assertEquals(9, prefs.getInt("fontDim", 0));
		assertTrue(prefs.getBoolean("visualizzaLastUp", false));
		assertFalse(prefs.getBoolean("visualizzaErrore", true));
		// Robolectric only records started services, so the recorded intent is run by hand before
		// the widget is read.
		runUpdateService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		TextView widgetText = (TextView) widgetHost().getViewFor(id).findViewById(R.id.textview_widget);
		assertEquals(fontColor, widgetText.getCurrentTextColor());
		assertEquals(red, color(widgetHost().getViewFor(id)));
	}

	@Test
	public void validatesTheRefreshMinutes() {
		ActivityController<Configure> controller = open();
		EditText refresh = (EditText) controller.get().findViewById(R.id.refresh_edittext);
		// Each pair gives the typed text and the minutes expected in "refresh": empty gives 60,
		// "5" gives 10, text that is not a number gives 1440 and "45" stays 45.
		String[][] cases = {{"", "60"}, {"5", "10"}, {"abc", "1440"}, {"45", "45"}};
		for (String[] c : cases) {
			refresh.setText(c[0]);
			// Each pause saves once, and resume brings the activity back for the next case.
			controller.pause().resume();
			// The typed text is the failure message, so a failing case names its input.
			assertEquals(c[0], Integer.parseInt(c[1]), prefs.getInt("refresh", 0));
		}
	}
}
