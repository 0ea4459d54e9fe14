package com.FenneTec.EasyLogBT;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.DataLoggerStandIn;

/**
 * The app's start: `mvn -q test -Dtest=StartApp`. Pairs one stand-in logger, launches the home
 * screen as the launcher would and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.globals();
		DataLoggerStandIn logger = Host.pairLogger("Greenhouse", "00:11:22:33:44:55", "EL123456");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Logger_Select home = Robolectric.buildActivity(Logger_Select.class, launcher).setup().get();
		// Runs the tasks posted to the main looper during setup so the lists and dialog are filled
		// before anything is printed.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + home.getSupportActionBar().getTitle() + " ==");
		// The tutorial marker is printed only when a dialog exists and is still showing.
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			System.out.println("[first-run tutorial shown]");
		}
		TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			System.out.println("Tab: " + tabs.getTabAt(i).getText());
		}
		print("Devices", (ListView) home.findViewById(R.id.deviceListview));
		System.out.println("Save folder: " + ((TextView) home.findViewById(R.id.saved_file_directory_text)).getText());
		print("Previous Data", (ListView) home.findViewById(R.id.saved_files));
		logger.disconnect();
	}

	private static void print(String title, ListView list) {
		System.out.println(title + ": " + list.getCount() + " rows");
		// The row count is printed even when no adapter is set, but then no rows follow.
		for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
			// A null convert view makes the adapter build a fresh row rather than reuse one.
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder text = new StringBuilder("  -");
			collect(row, text);
			System.out.println(text);
		}
	}

	/**
	 * Walks the row depth-first, appending each visible text view's text with newlines shown as "
	 * / "; hidden text views add nothing.
	 */
	private static void collect(View view, StringBuilder text) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			text.append(' ').append(((TextView) view).getText().toString().replace("\n", " / "));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
		}
	}
}
