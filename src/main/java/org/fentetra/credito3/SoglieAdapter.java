/*
 * Builds one list row per cursor record, showing several text columns of the record and tinting
 * rows whose flag column equals 1. The adapter keeps the cursor passed to its constructor and
 * repositions it on each getView call.
 */
package org.fentetra.credito3;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class SoglieAdapter extends SimpleCursorAdapter {
	private LayoutInflater inflater;
	private Context ctx;
	private Cursor mCursor;
	private View row;
	private TextView valore, filter, url, name;

	public SoglieAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		mCursor = c;
		ctx = context;
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

 @Override
 public View getView(int position, View convertView, ViewGroup parent) {
	 // A new row is inflated on every call and convertView is not reused; the row and label fields
	 // are overwritten each time.
	 row = inflater.inflate(R.layout.listrow, parent, false);

	 filter=(TextView)row.findViewById(R.id.filter);
	 valore=(TextView)row.findViewById(R.id.valore);
	 url = (TextView) row.findViewById(R.id.url);
	 name = (TextView) row.findViewById(R.id.name);

	 mCursor.moveToPosition(position);
	 
	 filter.setText(mCursor.getString(2));
	 valore.setText(mCursor.getString(3));
	 url.setText(mCursor.getString(4));
	 // Column 6 is wrapped in parentheses unless it is empty, in which case the name label is
	 // blank.
	 String tmp = mCursor.getString(6);
	 if (tmp.equals("")) name.setText("");
	 else name.setText("(" + tmp + ")");
	 
	 // Alpha 96 out of 255 makes the teal tint partly transparent.
	 if (mCursor.getInt(5) == 1) row.setBackgroundColor(Color.argb(96,0,128,128));
		 
	 return row;
 }
}
