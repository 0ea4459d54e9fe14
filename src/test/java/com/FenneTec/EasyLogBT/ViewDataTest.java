/*
 * Tests the data view opened from a saved file: its statistics and the data handed to the graph
 * page, sharing the file as a zip with a graph image, and deleting it. Each test writes one known
 * file, launches the home screen past its tutorial, taps that file and waits until the view has
 * filled its statistics. The page's script side is played by calling the view's registered
 * "AndroidJS" object through reflection.
 */
package com.FenneTec.EasyLogBT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ViewDataTest {
	/**
	 * Each pair is a temperature in °C and a humidity in %RH, one row per sample.
	 */
	private static final double[][] READINGS = {{20.5, 45}, {31.5, 19.5}, {30, 20}, {18.25, 60}, {31.5, 55}};

	/** The data view as a tap on the file in Previous Data opens it. */
	static View_Data openDataView() throws Exception {
		Globals globals = Host.globals();
		globals.startup_routine();
		// With a rate of 60 the five samples fall at 09:05 to 09:09, which the expected times and
		// the "1 minute" rate rely on.
		Host.writeDataFile(globals.ChosenDirectory, "Greenhouse", "2026-12-01 09:05:00", 60, READINGS);
		Logger_Select home = HomeScreenTest.launchAfterTutorial();
		// Row 0 is the one file just written.
		shadowOf(HomeScreenTest.savedFiles(home)).performItemClick(0);
		View_Data view = Robolectric.buildActivity(View_Data.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The statistics are filled after setup, so the tests wait for the sample count before
		// reading any field.
		Host.runUntil(() -> text(view, R.id.numberOfSamples).length() > 0);
		return view;
	}

	static String text(View_Data view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The page's part: it calls hide_progress_bar() once drawn. */
	static void pageDrawn(View_Data view) throws Exception {
		// Fetched by name and called through reflection because the interface object's type is not
		// referenced here.
		Object js = shadowOf((WebView) view.findViewById(R.id.webView)).getJavascriptInterface("AndroidJS");
		js.getClass().getMethod("hide_progress_bar").invoke(js);
	}

	@Test
	public void statisticsComeFromTheFileAndThePageGetsItsData() throws Exception {
		View_Data view = openDataView();
		assertEquals("Greenhouse", view.getSupportActionBar().getTitle());
		assertEquals("Samples: 5", text(view, R.id.numberOfSamples));
		assertEquals("Sample rate: 1 minute", text(view, R.id.sampleRate));
		assertEquals("Logging period: 5mins 0s ", text(view, R.id.loggingPeriod));
		// 31.5 is reached at 09:06 and again at 09:09, and the expected time is the later one.
		assertEquals("31.5°C at 01 Dec 2026 09:09:00 AM", text(view, R.id.highTemp));
		assertEquals("18.25°C at 01 Dec 2026 09:08:00 AM", text(view, R.id.lowTemp));
		assertEquals("60.0%RH at 01 Dec 2026 09:08:00 AM", text(view, R.id.highRH));
		assertEquals("19.5%RH at 01 Dec 2026 09:06:00 AM", text(view, R.id.lowRH));
		// Three samples (31.5, 30, 31.5) are at or above 30.0, which at one minute each gives 3
		// minutes; likewise 19.5 and 20 give the 2 minutes below 20.0%RH.
		assertEquals("30.0°C Time in alarm: 3mins 0s ", text(view, R.id.highTempAlarm));
		assertEquals("Not set", text(view, R.id.lowTempAlarm));
		assertEquals("Not set", text(view, R.id.highRHAlarm));
		assertEquals("20.0%RH Time in alarm: 2mins 0s ", text(view, R.id.lowRHAlarm));

		WebView page = (WebView) view.findViewById(R.id.webView);
		assertEquals("file:///android_asset/graph.htm", shadowOf(page).getLastLoadedUrl());
		Object js = shadowOf(page).getJavascriptInterface("AndroidJS");
		assertEquals("20.5,31.5,30.0,18.25,31.5", js.getClass().getMethod("getaxis1Data").invoke(js));
		assertEquals(60000L, js.getClass().getMethod("get_sample_rate").invoke(js));
		// The expected value for the unset low temperature alarm is -10000.
		assertEquals(-10000f, js.getClass().getMethod("getAxis1LowAlarm").invoke(js));
		// The page stays hidden until its script reports it is drawn.
		assertEquals(View.INVISIBLE, view.findViewById(R.id.webviewLayout).getVisibility());
		pageDrawn(view);
		assertEquals(View.VISIBLE, view.findViewById(R.id.webviewLayout).getVisibility());
	}

	@Test
	public void shareZipsTheFileWithTheGraphAndAddressesTheDefaultEmail() throws Exception {
		View_Data view = openDataView();
		((Globals) view.getApplication()).prefs.edit().putString(Globals.KEY_EMAIL_SETTING, "lab@example.org").commit();
		pageDrawn(view);

		// Robolectric's WebView ignores layout and keeps no size: give it the frame a phone's would have.
		ReflectionHelpers.setField(view.findViewById(R.id.webView), "mRight", 320);
		ReflectionHelpers.setField(view.findViewById(R.id.webView), "mBottom", 200);
		// A one-element array so the anonymous drawable can record the drawing thread.
		Thread[] drawnOn = new Thread[1];
		view.findViewById(R.id.webView).setBackground(new ColorDrawable(Color.WHITE) {
			public void draw(Canvas canvas) {
				drawnOn[0] = Thread.currentThread();
			}
		});
		// Sharing first switches the page to a white background and waits for the redraw, hence
		// the second pageDrawn call before the chooser appears.
		shadowOf(view).clickMenuItem(R.id.action_email);
		assertEquals("javascript:whiteBackground(1)", shadowOf((WebView) view.findViewById(R.id.webView)).getLastLoadedUrl());
		pageDrawn(view);
		Host.runUntil(() -> shadowOf(view).peekNextStartedActivity() != null);

		Intent chooser = shadowOf(view).getNextStartedActivity();
		// The graph image must have been drawn on the main thread.
		assertEquals(Looper.getMainLooper().getThread(), drawnOn[0]);
		// The chooser wraps the actual send intent.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals("lab@example.org", share.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Data file for logger: Greenhouse", share.getStringExtra(Intent.EXTRA_SUBJECT));
		ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		File zip = new File(streams.get(0).getPath());
		// Colons in the start time become underscores in the zip name.
		assertEquals("Greenhouse 2026-12-01 09_05_00.zip", zip.getName());
		List<String> entries = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) entries.add(entry.getName());
		}
		assertEquals(List.of("Greenhouse 2026-12-01 09_05_00.txt", "Greenhouse.jpg"), entries);
		// The page's own background is restored once sharing is done.
		Host.runUntil(() -> "javascript:whiteBackground(0)".equals(shadowOf((WebView) view.findViewById(R.id.webView)).getLastLoadedUrl()));
	}

	@Test
	public void deleteRemovesTheViewedFileAndCloses() throws Exception {
		View_Data view = openDataView();
		// The view's intent holds the full path of the file it shows.
		File file = new File(view.getIntent().getStringExtra("filename"));
		shadowOf(view).clickMenuItem(R.id.action_delete);
		// Deleting happens only after the confirm dialog's yes button.
		ShadowDialog.getLatestDialog().findViewById(R.id.YESbutton).performClick();
		assertFalse(file.exists());
		assertEquals("File deleted from memory", ShadowToast.getTextOfLatestToast());
		assertTrue(view.isFinishing());
	}
}
