/*
 * Provides a settings screen for the credit display, with a live preview: font size, refresh
 * value, whether to show the error mark and the last-update time, and the background and font
 * colours. On the first onCreateView the values are loaded from the "MyPrefsFile" preferences into
 * static fields. The view listeners then update those fields and the preview views as the user
 * edits. saveConfig writes the fields back, so edits reach storage only when some caller invokes
 * it.
 */
package org.fentetra.credito3;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.fentetra.credito3.colorPickerLibrary.ColorPickerDialog;

public class GraphicConf extends Fragment {
    /**
     * All these fields are static, so every instance of this fragment shares them, and they keep
     * the edited values when the view is rebuilt.
     */
    private static SharedPreferences settings;
	private static boolean visualizzaErrore, visualizzaLastUp;
	/**
	 * fontDimPos is the spinner index saved under "fontDim"; fontDimValue is the text size derived
	 * from it and is never saved.
	 */
	private static int fontDimPos, fontDimValue = 12, refresh, backgroundColor, fontColor;
	private static Spinner fontDim;
	private static TextView previewTV, previewTime;
	private static ImageView backgroundColorIV, fontColorIV, previewBackground, exclamationMark;
	private static RelativeLayout backgroundColorRL, fontColorRL;
	private static EditText refreshET;
	private Activity parentActivity;
	private static CheckBox erroreCB, lastUpCB;
	/**
	 * Per instance: a fresh fragment reloads from preferences, while a rebuilt view of the same
	 * instance keeps the in-memory edits.
	 */
	private boolean initVars = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.graphicconf, container, false);
		parentActivity = getActivity();
		settings = parentActivity.getSharedPreferences("MyPrefsFile",
				Context.MODE_PRIVATE);
		if(initVars) {
			fontDimPos = settings.getInt("fontDim", 3);
			visualizzaErrore = settings.getBoolean("visualizzaErrore", true);
			visualizzaLastUp = settings.getBoolean("visualizzaLastUp", false);
			fontColor = settings.getInt("fontColor", getResources().getColor(R.color.FontDefaultColor));
			backgroundColor = settings.getInt("backgroundColor", getResources().getColor(R.color.BackgroundDefaultColor));
			// SharedPreferences.getInt throws ClassCastException if "refresh" was stored as
			// another type, so it falls back to 30.
			try {
				refresh = settings.getInt("refresh", 30);
			} catch (Exception e) {
				refresh = 30;
			}
		}
		previewBackground = (ImageView) rootView.findViewById(R.id.previewBackground);
		exclamationMark = (ImageView) rootView.findViewById(R.id.exclamation_mark);

		previewTV = (TextView) rootView.findViewById(R.id.previewTV);
		previewTime = (TextView) rootView.findViewById(R.id.previewTime);

		fontDim = (Spinner) rootView.findViewById(R.id.dimfont_spinner);
		fontDim.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long l) {
				// Map the spinner position to a font size
				fontDimPos = pos;
				// Positions 0 to 9 map to sizes 9 + position; for example, the default position 3
				// gives 12. Any other position also gives 12.
				switch (fontDimPos) {
				case 0:
					fontDimValue = 9;
					break;
				case 1:
					fontDimValue = 10;
					break;
				case 2:
					fontDimValue = 11;
					break;
				case 3:
					fontDimValue = 12;
					break;
				case 4:
					fontDimValue = 13;
					break;
				case 5:
					fontDimValue = 14;
					break;
				case 6:
					fontDimValue = 15;
					break;
				case 7:
					fontDimValue = 16;
					break;
				case 8:
					fontDimValue = 17;
					break;
				case 9:
					fontDimValue = 18;
					break;
				default:
					fontDimValue = 12;
					break;
				}
				previewTV.setTextSize(fontDimValue);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		refreshET = (EditText) rootView.findViewById(R.id.refresh_edittext);
		
		refreshET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Validates only when the field loses focus: empty text gives 60, unparseable text
				// such as "abc" gives 1440, and values below 10 are raised to 10, so "5" becomes
				// 10.
				if (!hasFocus) {
					String tmp = refreshET.getText().toString();
					if (tmp.equals("")) refresh = 60;
					else {
						try {
							refresh = Integer.parseInt(refreshET.getText().toString());
						} catch (NumberFormatException e) {
							refresh = 1440;
						}
						if (refresh < 10) refresh = 10;
					}
				}
			}
		});

		erroreCB = (CheckBox) rootView.findViewById(R.id.errore_checkbox);
		erroreCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				visualizzaErrore = isChecked;
				// Toggles the error mark in the preview so it follows the checkbox at once.
				if (visualizzaErrore) exclamationMark.setVisibility(View.VISIBLE);
				else exclamationMark.setVisibility(View.GONE);
			}
		});
		
		lastUpCB = (CheckBox) rootView.findViewById(R.id.lastup_checkbox);
		lastUpCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				visualizzaLastUp = isChecked;
				if (visualizzaLastUp) previewTime.setVisibility(View.VISIBLE);
				else previewTime.setVisibility(View.GONE);
			}
		});
		
		backgroundColorIV = (ImageView) rootView.findViewById(R.id.backgroundColorIV);
		// The swatch shows the colour currently held in the field, so it matches what saveConfig
		// would write.
		backgroundColorIV.setBackgroundColor(backgroundColor);
		backgroundColorRL = (RelativeLayout) rootView.findViewById(R.id.backgroundColorRL);
		backgroundColorRL.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// The picker opens on the current background colour, so cancelling or confirming
		    	// without changes keeps it.
		    	final ColorPickerDialog colorDialog =
		    			new ColorPickerDialog(parentActivity, backgroundColor);
    			// The alpha slider is on for the background, so a translucent background can be
    			// chosen.
    			colorDialog.setAlphaSliderVisible(true);
		        
		    	colorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		    	    @Override
		    	    public void onClick(DialogInterface dialog, int which) {
		    	        // Only OK commits the picked colour, to the field, the swatch and the
		    	        // preview background.
		    	        backgroundColor = colorDialog.getColor();
		    	        backgroundColorIV.setBackgroundColor(backgroundColor);
		    	        previewBackground.setBackgroundColor(backgroundColor);
		    	    }
		    	});
		    	// Cancel does nothing, leaving backgroundColor as it was.
		    	colorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
		    	    @Override
		    	    public void onClick(DialogInterface dialog, int which) {
		    	    }
		    	});
		    	colorDialog.show();
		    }
		});
		
		fontColorIV = (ImageView) rootView.findViewById(R.id.fontColorIV);
		fontColorIV.setBackgroundColor(fontColor);
		fontColorRL = (RelativeLayout) rootView.findViewById(R.id.fontColorRL);
		fontColorRL.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	final ColorPickerDialog colorDialog =
		    			new ColorPickerDialog(parentActivity, fontColor);	    
		        // The alpha slider is off for the font colour.
		        colorDialog.setAlphaSliderVisible(false);
		    	
		    	colorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		    	    @Override
		    	    public void onClick(DialogInterface dialog, int which) {
		    	        fontColor = colorDialog.getColor();
		    	        fontColorIV.setBackgroundColor(fontColor);
		    	        previewTV.setTextColor(fontColor);
		    	        previewTime.setTextColor(fontColor);
		    	    }
		    	});
		    	colorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
		    	    @Override
		    	    public void onClick(DialogInterface dialog, int which) {
		    	    }
		    	});
		    	colorDialog.show();
		    }
		});
		fontColorRL.setOnLongClickListener(new View.OnLongClickListener() {
			
		    @Override
		    public boolean onLongClick(View v) {
		    	return false;
		    }
		});

		// Create an ArrayAdapter using the string array and a default spinner
		// layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(parentActivity, R.array.fontDim,
						android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		fontDim.setAdapter(adapter);
		// Restores the saved index; the item-selected listener then derives fontDimValue from it.
		fontDim.setSelection(fontDimPos);
		
		refreshET.setText(Integer.toString(refresh));
		erroreCB.setChecked(visualizzaErrore);
		lastUpCB.setChecked(visualizzaLastUp);
		previewBackground.setBackgroundColor(backgroundColor);
		String previewText = "<b>Credito</b> 9.00 €";
		previewTV.setText(Html.fromHtml(previewText));
		previewTV.setTextColor(fontColor);
		// Until the spinner listener runs, fontDimValue keeps its previous value, which is 12 on
		// the first load.
		previewTV.setTextSize(fontDimValue);
		previewTime.setTextColor(fontColor);
		// setChecked calls the listener only when the state changes, so the preview visibility is
		// also set here directly.
		if (!visualizzaLastUp) previewTime.setVisibility(View.GONE);
		if(!visualizzaErrore) exclamationMark.setVisibility(View.GONE);
		// Later view rebuilds on this instance skip the preferences and keep the current edits.
		initVars = false;

		return rootView;
	}



	protected void saveConfig() { 
		// Skips the save when no view has been created yet, since settings is assigned only in
		// onCreateView.
		if (settings != null) {
			// Re-parses the text with the same rules as the focus listener, because a value still
			// being typed has not been through that listener yet.
			if(refreshET != null) {
				String tmp = refreshET.getText().toString();
				if (tmp.equals("")) refresh = 60;
				else {
					try {
						refresh = Integer.parseInt(refreshET.getText().toString());
					} catch (NumberFormatException e) {
						refresh = 1440;
					}
					if (refresh < 10) refresh = 10;
				}
			}
			
			SharedPreferences.Editor editor = settings.edit();
			
			editor.putInt("fontDim", fontDimPos);
			editor.putInt("refresh", refresh);
			editor.putInt("backgroundColor", backgroundColor);
			editor.putInt("fontColor", fontColor);
			editor.putBoolean("visualizzaErrore", visualizzaErrore);
			editor.putBoolean("visualizzaLastUp", visualizzaLastUp);

			// apply commits to memory at once and writes to disk in the background, without
			// returning a result.
			editor.apply();
		}
	}
	

}
