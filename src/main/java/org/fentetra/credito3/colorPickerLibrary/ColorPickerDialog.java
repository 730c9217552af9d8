/*
 * Builds an AlertDialog whose view stacks a colour swatch, 96 pixels tall, above four sliders from
 * 0 to 255. Any slider move rebuilds the ARGB colour from all four sliders and repaints the
 * swatch. getColor reads the same sliders, so a caller gets the chosen colour by calling it when a
 * button is pressed.
 */
package org.fentetra.credito3.colorPickerLibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Colour picker: a swatch of the colour over one slider each for alpha, red, green and blue.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Index 0 is alpha, then red, green and blue; getColor and setAlphaSliderVisible both rely on
	 * this order.
	 */
	private final SeekBar[] bars = new SeekBar[4];
	private final View swatch;

	public ColorPickerDialog(Context context, int color) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		swatch = new View(context);
		swatch.setBackgroundColor(color);
		layout.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT, 96);
		int[] values = {Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
		for (int i = 0; i < bars.length; i++) {
			bars[i] = new SeekBar(context);
			bars[i].setMax(255);
			bars[i].setProgress(values[i]);
			layout.addView(bars[i]);
		}
		// The listeners are attached only after all four bars exist and hold their values, so
		// onProgressChanged, which reads every bar, never runs while a later bar is still null.
		for (SeekBar bar : bars)
			bar.setOnSeekBarChangeListener(this);
		setView(layout);
	}

	public void setAlphaSliderVisible(boolean visible) {
		// GONE only hides the slider and keeps its progress, so getColor goes on using the
		// starting alpha.
		bars[0].setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public int getColor() {
		return Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		swatch.setBackgroundColor(getColor());
	}

	public void onStartTrackingTouch(SeekBar seekBar) {}

	public void onStopTrackingTouch(SeekBar seekBar) {}
}
