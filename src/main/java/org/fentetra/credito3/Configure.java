package org.fentetra.credito3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

/**
 * Holds the threshold list (page 0) and the widget's look (page 1). The extra "fragment" picks the
 * first page shown. Leaving the screen saves the look and redraws the widget.
 */
public class Configure extends AppCompatActivity {
	// Read by the fragments' context-menu code: only the page shown handles the menu.
	public static int visibleFragment = 0;
	private GraphicConf graphicConf = new GraphicConf();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configure);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				if (position == 0)
					return new SoglieList();
				return graphicConf;
			}

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return (position == 0) ? "Soglie" : "Aspetto";
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				visibleFragment = position;
			}
		});
		visibleFragment = getIntent().getIntExtra("fragment", 0);
		pager.setCurrentItem(visibleFragment);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// GraphicConf keeps its values in static fields, so any instance saves them.
		graphicConf.saveConfig();
		startService(new Intent(this, Widget3Provider.UpdateService.class));
	}
}
