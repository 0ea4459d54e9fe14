/*
 * Checks the app's side screens: the home screen's drawer opening settings and feedback, each
 * screen's back arrow, the feedback form's email intent, and the help button on every screen.
 * fromDrawer clicks a drawer row, checks which activity the row started and builds it from that
 * intent, while find walks a view tree to reach views that have no id to look up. help taps a
 * screen's help button and reduces the resulting dialog to its message text or to the word
 * "continue", so one assertion covers both kinds of help dialog.
 */
package com.FenneTec.EasyLogBT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.FenneTec.EasyLogBT.Helpers.ConfigBlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.DataLoggerStandIn;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/** The screen that the home screen's drawer entry opens. */
	private static <T extends Activity> T fromDrawer(Logger_Select home, int entry, Class<T> screen) {
		// Drawer row 1 opens settings and row 2 opens feedback in these tests.
		shadowOf((ListView) home.findViewById(R.id.drawer_list)).performItemClick(entry);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Depth-first search in child order that returns the first view of the given type and, when
	 * text is non-null, with exactly that text; the text check casts to TextView, so type must be
	 * a TextView kind whenever text is given.
	 */
	private static View find(View view, Class<?> type, String text) {
		if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type, text);
			if (found != null) return found;
		}
		return null;
	}

	private static String help(BaseActivity screen) {
		// Advances the Robolectric clock before tapping the help button.
		SystemClock.sleep(1500);
		screen.findViewById(R.id.helpButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = (TextView) dialog.findViewById(R.id.dialogText);
		// Returns the message text if the dialog has one, "continue" if it has a continue button
		// instead, and null if it has neither.
		return text != null ? text.getText().toString() : dialog.findViewById(R.id.continueButton) != null ? "continue" : null;
	}

	@Test
	public void feedbackNeedsADescriptionThenOpensTheEmailChooser() {
		Host.globals();
		Feedback_Page feedback = fromDrawer(HomeScreenTest.launchAfterTutorial(), 2, Feedback_Page.class);
		Button send = (Button) find(feedback.findViewById(R.id.content_frame), Button.class, "Send");
		send.performClick();
		// With an empty description, send only shows a toast and starts nothing.
		assertEquals("Please enter a description. Thanks!", ShadowToast.getTextOfLatestToast());

		((EditText) feedback.findViewById(R.id.person_giving_feedback)).setText("Ann");
		((EditText) feedback.findViewById(R.id.companyName)).setText("Farm Co");
		((EditText) feedback.findViewById(R.id.description_text)).setText(" The logger stops after a day ");
		((Spinner) feedback.findViewById(R.id.feedback_type)).setSelection(1);
		send.performClick();
		// The started activity is a chooser; the email itself is the intent carried in its
		// EXTRA_INTENT.
		Intent email = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", email.getType());
		assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// Spinner position 1 gives the "Problem" subject.
		assertEquals("Data Logger - Problem", email.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = email.getStringExtra(Intent.EXTRA_TEXT);
		// Fields are joined with CRLF, the blank phone number is still listed, and the description
		// is trimmed onto its own line.
		assertTrue(text, text.startsWith("Name: Ann\r\nCompany name: Farm Co\r\nPhone number: \r\nDescription: \r\nThe logger stops after a day\r\n"));
		assertTrue(text, text.contains("Device name: ") && text.contains("App Version: 1.16\r\n"));
	}

	@Test
	public void theDrawerOpensSettingsAndFeedbackAndTheBackArrowReturns() {
		Host.globals();
		Logger_Select home = HomeScreenTest.launchAfterTutorial();
		for (Class<? extends BaseActivity> screen : List.of(Application_Settings.class, Feedback_Page.class)) {
			BaseActivity opened = fromDrawer(home, screen == Application_Settings.class ? 1 : 2, screen);
			// The toolbar's first ImageButton is taken as its back arrow, and pressing it finishes
			// the opened screen.
			find(opened.findViewById(R.id.toolbar), ImageButton.class, null).performClick();
			assertTrue(opened.isFinishing());
		}
	}

	@Test
	public void eachScreensHelpButtonShowsItsHelp() throws Exception {
		Globals globals = Host.globals();
		// Turns off the first-time help flags of the live and graph screens before those screens
		// are opened below.
		globals.prefs.edit().putBoolean(Globals.FIRST_TIME_LOGGER_CONNECTED_HELP, false).putBoolean(Globals.FIRST_TIME_VIEW_GRAPH_HELP, false).commit();
		Logger_Select home = HomeScreenTest.launchAfterTutorial();
		SystemClock.sleep(1500);
		home.findViewById(R.id.helpButton).performClick();
		// The home screen's help is a step-through dialog with a next button, not a message.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.nextButton) != null);

		assertEquals(globals.getString(R.string.appSettingsHelp), help(fromDrawer(home, 1, Application_Settings.class)));
		assertEquals(globals.getString(R.string.feedbackHelp), help(fromDrawer(home, 2, Feedback_Page.class)));
		byte[] block = new ConfigBlock(new DataLoggerStandIn("Greenhouse", "EL1", 1000).getConfigBlock()).getConfigBlock();
		Intent setup = new Intent(globals, Logger_Setup.class).putExtra("configBlock", block);
		assertEquals(globals.getString(R.string.loggerSetupHelp), help(Robolectric.buildActivity(Logger_Setup.class, setup).setup().get()));
		Host.pairLogger("Greenhouse", LiveLoggerTest.ADDRESS, "EL1");
		assertEquals("continue", help(LiveLoggerTest.openLiveScreen()));
		// Run before ChosenDirectory is used as the folder for the data file below.
		globals.startup_routine();
		// A data file with two readings that are both zero, enough for the data view to open.
		String file = Host.writeDataFile(globals.ChosenDirectory, "Greenhouse", "2026-12-01 09:05:00", 60, new double[2][2]).getPath();
		assertEquals("continue", help(Robolectric.buildActivity(View_Data.class, new Intent(globals, View_Data.class).putExtra("filename", file)).setup().get()));
	}
}
