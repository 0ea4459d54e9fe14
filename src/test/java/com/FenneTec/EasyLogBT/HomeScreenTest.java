package com.FenneTec.EasyLogBT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.Gravity;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	static Logger_Select launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Logger_Select home = Robolectric.buildActivity(Logger_Select.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	@Test
	public void startCreatesTheSaveFolderAndShowsTheTutorialOnce() {
		Globals globals = Host.globals();
		Logger_Select home = launch();

		assertTrue(new File(globals.ChosenDirectory).isDirectory());
		TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
		assertEquals(2, tabs.getTabCount());
		assertEquals("Devices", tabs.getTabAt(0).getText());
		assertEquals("Previous Data", tabs.getTabAt(1).getText());

		Dialog tutorial = ShadowDialog.getLatestDialog();
		assertTrue(tutorial.isShowing());
		assertTrue(home.mDrawerLayout.isDrawerOpen(Gravity.LEFT));
		Button next = (Button) tutorial.findViewById(R.id.nextButton);
		next.performClick();
		next.performClick();
		assertEquals("Close", next.getText());
		next.performClick();
		assertFalse(tutorial.isShowing());

		ShadowDialog.reset();
		launch();
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}
