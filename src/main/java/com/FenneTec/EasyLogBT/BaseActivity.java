package com.FenneTec.EasyLogBT;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

/**
 * Every screen extends this: it holds the shared Globals and puts the screen's own layout inside
 * the drawer layout, under the toolbar and the tabs. The drawer is the way to Settings and
 * Feedback.
 */
public class BaseActivity extends AppCompatActivity {
	protected Globals mGlobals;
	protected Toolbar toolbar;
	protected DrawerLayout mDrawerLayout;
	protected ActionBarDrawerToggle drawerToggle;
	protected Button helpButton;

	/**
	 * The order of the drawer_items array: Home, Settings, Feedback.
	 */
	private static final Class<?>[] drawerScreens = {Logger_Select.class, Application_Settings.class, Feedback_Page.class};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGlobals = (Globals) getApplication();
	}

	/**
	 * Shows the given screen layout in the content frame of the base layout. The tabs stay hidden
	 * until a screen shows them.
	 */
	protected void onCreateDrawer(int layout) {
		setContentView(R.layout.activity_base);
		getLayoutInflater().inflate(layout, (ViewGroup) findViewById(R.id.content_frame));

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		helpButton = (Button) findViewById(R.id.helpButton);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.setDrawerListener(drawerToggle);
		drawerToggle.syncState();

		ListView drawerList = (ListView) findViewById(R.id.drawer_list);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mDrawerLayout.closeDrawers();
				if (!drawerScreens[position].isInstance(BaseActivity.this)) {
					startActivity(new Intent(BaseActivity.this, drawerScreens[position]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				}
			}
		});
	}
}
