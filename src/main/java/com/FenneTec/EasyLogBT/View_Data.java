/*
 * Shows one logger data file as a graph in a WebView beside a panel of statistics, and lets the
 * user share or delete that file. onCreate shows a progress dialog and starts load_data, which
 * parses the CSV on a background thread into activity fields: per-channel comma-joined values,
 * alarm thresholds, extremes, alarm counts, the sample interval and the start time. On success
 * push_data_to_screen fills the stats views and loads a bundled HTML page, which pulls those
 * fields through the AndroidJS bridge and calls hide_progress_bar once it has drawn. The email
 * action runs create_zip, which asks the page for a white background and waits for it to call
 * back. It then captures the WebView as a JPEG and zips it with the data file for a share intent.
 */
package com.FenneTec.EasyLogBT;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.lang3.time.FastDateFormat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@SuppressLint("SetJavaScriptEnabled")
public class View_Data extends BaseActivity {
    /**
     * Size in bytes of the copy buffer that zip uses both for its BufferedInputStream and for each
     * read into the zip stream.
     */
    private static final int BUFFER = 80000;
    /**
     * Full path of the data file passed in the "filename" extra. load_data and the delete action
     * read it, and create_zip also derives the zip path from it.
     */
    private String filename;
    /**
     * Comma-joined raw values of each plotted column, built row by row in load_data with the
     * trailing comma cut off at the end, then handed to the page as strings through AndroidJS.
     */
    private StringBuilder channel_1_data;
    private StringBuilder channel_2_data;
    private StringBuilder channel_3_data;
    /**
     * Counts the header plus every data row whose first field is non-empty. After loading it is
     * decremented once, so it then holds the number of data rows.
     */
    private int line_count = 0;
    /**
     * Epoch milliseconds of the first data row, shifted by the local zone offset at the end of
     * load_data.
     */
    private long start_time;
    /**
     * Seconds between the first two data rows. AndroidJS hands it to the page in milliseconds.
     */
    private int sample_rate;
    private String Axis1Symbol;
    private String Axis1title;
    private String Axis3title;
    private String Axis2Symbol;
    private String Axis2title;
    private String logger_name;
    /**
     * -10000 marks an alarm the file does not set. push_data_to_screen shows "Not set" for that
     * value, and the page receives it unchanged through the alarm getters.
     */
    private float high_temp_alarm = -10000f;
    private float low_temp_alarm = -10000f;
    private float high_rh_alarm = -10000f;
    private float low_rh_alarm = -10000f;
    private float temporary_axis1_value = 0f;
    private float temporary_axis2_value = 0f;
    /**
     * Column indexes found in the header. Header scanning starts at column 2, so 0 never names a
     * found column, and load_data treats 0 as "absent" for the alarm locations.
     */
    private int axis1_dataLocation;
    private int axis2_dataLocation;
    private int axis3_dataLocation;
    private int axis1_highAlarmLocation;
    private int axis2_highAlarmLocation;
    private int axis1_lowAlarmLocation;
    private int axis2_lowAlarmLocation;
    /**
     * Number of data rows at or beyond each alarm threshold, later multiplied by sample_rate to
     * give seconds in alarm.
     */
    private int high_temp_alarm_count = 0;
    private int low_temp_alarm_count = 0;
    private int high_rh_alarm_count = 0;
    private int low_rh_alarm_count = 0;
    /**
     * Each starts past any reading in the opposite direction, so the first data row replaces it.
     */
    private float highest_temp = -10000f;
    private float lowest_temp = 10000f;
    private float highest_rh = -10000f;
    private float lowest_rh = 10000f;
    /**
     * Raw time stamps of the extreme readings, reformatted for display after the read loop.
     */
    private String high_temp_time;
    private String low_temp_time;
    private String high_rh_time;
    private String low_rh_time;
    /**
     * Time stamps of the first and second data rows. Their difference gives sample_rate.
     */
    private String time_stamp_1;
    private String time_stamp_2;
    private long total_time;
    private long started_adding;
    private long finished_adding;
    /**
     * Ready-made "value symbol at time" lines built by load_data and shown by push_data_to_screen.
     */
    private String max_temp_string = "";
    private String min_temp_string = "";
    private String max_humidity_string = "";
    private String min_humidity_string = "";
    private boolean firstLoad = true;

    /**
     * Written on the UI thread by hide_progress_bar and polled in a busy loop by create_zip on a
     * background thread. volatile makes the write visible to that loop.
     */
    volatile boolean whiteBackgroundLoaded = false;

    private File file;
    private ProgressDialog load_data_progress_bar;
    /**
     * Kept so onBackPressed can cancel the load while it runs.
     */
    AsyncTask load_data;

    private WebView myWebView;

    TextView serialNumber;
    TextView firmwareVersion;
    TextView numSamples;
    TextView sampleRate;
    TextView numberOfSamples;
    TextView loggingPeriod;
    TextView highTemp;
    TextView lowTemp;
    TextView highRH;
    TextView lowRH;
    TextView highTempAlarm;
    TextView lowTempAlarm;
    TextView highRHAlarm;
    TextView lowRHAlarm;
    RelativeLayout webviewLayout;
    LinearLayout statsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.onCreateDrawer(R.layout.activity_view_data_screen);

        // The dialog stays up through parsing and graph building. The page hides it by calling
        // hide_progress_bar, or load_data dismisses it on failure.
        show_loading_dialog();

        Intent this_intent = getIntent();
        filename = this_intent.getExtras().getString("filename");
        // Takes the text between the last "/" and the first ".txt" in the path.
        logger_name = filename.substring(filename.lastIndexOf("/") + 1, filename.indexOf(".txt"));

        // Drops the last 20 characters of that base name, so a 26-character name keeps its first
        // 6. A base name shorter than 20 characters makes substring throw.
        logger_name = logger_name.substring(0, logger_name.length() - 20);

        // This title comes from the file name. load_data later replaces logger_name with the
        // header's first field, and that value is what the page title, screenshot name and share
        // subject use.
        getSupportActionBar().setTitle(logger_name);
        drawerToggle.setDrawerIndicatorEnabled(false);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        webviewLayout = (RelativeLayout) findViewById(R.id.webviewLayout);
        myWebView = (WebView) findViewById(R.id.webView);
        // The graph area stays hidden until hide_progress_bar reveals it, so a half-drawn page is
        // not shown.
        webviewLayout.setVisibility(View.INVISIBLE);
        myWebView.setBackgroundColor(getResources().getColor(R.color.transparent));

        // From Honeycomb on, execute() runs tasks one at a time on a shared serial executor. The
        // thread pool lets this load run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            load_data = new load_data().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            load_data = new load_data().execute();

        // Help appears automatically only on the first visit. The flag is stored as false straight
        // away, so later visits skip it.
        if (mGlobals.prefs.getBoolean(mGlobals.FIRST_TIME_VIEW_GRAPH_HELP, true)) {
            showHelp();
            mGlobals.prefs.edit().putBoolean(mGlobals.FIRST_TIME_VIEW_GRAPH_HELP, false).commit();
        }

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mGlobals.clickTimerOK())
                    showHelp();
            }
        });

        //Find stats layout items
        statsLayout = (LinearLayout) findViewById(R.id.statsLayout);
        // These lookups run after load_data is started. Its onPostExecute is posted to the UI
        // thread and cannot run before onCreate returns, so push_data_to_screen finds them set.
        serialNumber = (TextView) findViewById(R.id.serialNumber);
        firmwareVersion = (TextView) findViewById(R.id.firmwareVersion);
        numSamples = (TextView) findViewById(R.id.numSamples);
        sampleRate = (TextView) findViewById(R.id.sampleRate);
        numberOfSamples = (TextView) findViewById(R.id.numberOfSamples);
        loggingPeriod = (TextView) findViewById(R.id.loggingPeriod);
        highTemp = (TextView) findViewById(R.id.highTemp);
        lowTemp = (TextView) findViewById(R.id.lowTemp);
        highRH = (TextView) findViewById(R.id.highRH);
        lowRH = (TextView) findViewById(R.id.lowRH);
        highTempAlarm = (TextView) findViewById(R.id.highTempAlarm);
        lowTempAlarm = (TextView) findViewById(R.id.lowTempAlarm);
        highRHAlarm = (TextView) findViewById(R.id.highRHAlarm);
        lowRHAlarm = (TextView) findViewById(R.id.lowRHAlarm);
    }

    void show_loading_dialog() {
        load_data_progress_bar = new ProgressDialog(this);
        load_data_progress_bar.setMessage("Loading file information");
        load_data_progress_bar.show();
    }

    /**
     * Hand-rolled parser for the file's numeric fields. It skips leading characters that are not a
     * digit, '-' or '.', then reads an optional minus, the integer digits, an optional fraction
     * and an optional exponent, and stops at the first character that fits none of these. Example:
     * " -12.5" skips the space and sets negative; integer 12 gives -12, and fraction 5 over power
     * 10 gives -12.5. At least one digit, '-' or '.' must be present, otherwise charAt runs past
     * the end and throws.
     */
    private static float parseFloat(String num) {
        boolean is_negative = false;
        float total = 0;
        int num_length = num.length();
        int int_accumulator = 0;
        int pos = 0;
        int power = 1;

        while ((pos < num_length && ((num.charAt(pos) < '0') || (num.charAt(pos) > '9')) && (num.charAt(pos) != '-') && (num.charAt(pos) != '.')))
            pos++;

        if (num.charAt(pos) == '-') {
            is_negative = true;
            pos++;
        }

        while ((pos < num_length) && (num.charAt(pos) <= '9') && (num.charAt(pos) >= '0'))
            int_accumulator = num.charAt(pos++) - '0' + 10 * int_accumulator;

        if (is_negative)
            total = int_accumulator * -1;
        else
            total = int_accumulator;

        if ((pos < num_length) && (num.charAt(pos) == '.')) {
            int_accumulator = 0;
            pos++;
            while ((pos < num_length) && (num.charAt(pos) <= '9') && (num.charAt(pos) >= '0')) {
                int_accumulator = num.charAt(pos++) - '0' + 10 * int_accumulator;
                power *= 10;
            }

            // The fraction is subtracted for negatives, so -12 and .5 combine to -12.5 rather than
            // -11.5.
            if (is_negative)
                total = total - ((float) int_accumulator / power);
            else
                total = total + ((float) int_accumulator / power);
        }

        // The character after e or E is read as the exponent sign and then stepped over, so
        // "2.5e-2" gives 2.5 / 100 = 0.025.
        if ((pos < num_length) && ((num.charAt(pos) == 'e') || (num.charAt(pos) == 'E'))) {
            pos++;
            is_negative = num.charAt(pos) == '-';
            pos++;
            int_accumulator = 0;

            while ((pos < num_length) && (num.charAt(pos) <= '9') && (num.charAt(pos) >= '0'))
                int_accumulator = num.charAt(pos++) - '0' + 10 * int_accumulator;

            if (is_negative)
                total = total / (float) Math.pow(10, int_accumulator);
            else
                total = total * (float) Math.pow(10, int_accumulator);
        }

        return total;
    }

    /**
     * True for large and xlarge screens, because the masked size values rise in order from small
     * to xlarge.
     */
    private static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Configures the WebView for the graph, exposes AndroidJS to its script and fills the stats
     * panel from fields load_data computed. It runs on the UI thread from load_data's
     * onPostExecute.
     */
    @SuppressLint("AddJavascriptInterface")
    void push_data_to_screen() {
        myWebView = (WebView) findViewById(R.id.webView);
        webviewLayout.setVisibility(View.INVISIBLE);
        myWebView.setInitialScale(1);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        // Before KitKat the page gets a narrow viewport and every touch is consumed, so the graph
        // cannot be scrolled or zoomed there. Newer versions use a wide viewport.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            myWebView.getSettings().setUseWideViewPort(false);
            myWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        } else {
            myWebView.getSettings().setUseWideViewPort(true);
        }
        myWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
        myWebView.setVerticalScrollBarEnabled(false);
        myWebView.setHorizontalScrollBarEnabled(false);
        // The page reads all data and settings through this object under the name AndroidJS. It is
        // added before loadUrl because injected objects only appear on the next page load.
        myWebView.addJavascriptInterface(new AndroidJS(), "AndroidJS");
        // Consuming long clicks stops the WebView's default long-press handling on the graph.
        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        myWebView.loadUrl("file:///android_asset/graph.htm");
        // 0 is fully transparent, so the layout behind shows through until the page paints.
        myWebView.setBackgroundColor(0);

        //Add stats
        numberOfSamples.setText("Samples: " + NumberFormat.getNumberInstance(Locale.getDefault()).format(line_count));
        // The index of sample_rate in the values array picks the label at the same index in the
        // names array, so the two arrays must stay in matching order. An interval not in the list
        // shows the first label.
        sampleRate.setText("Sample rate: " + getResources().getStringArray(R.array.sample_rate_options)[find_current_position(getResources().getIntArray(R.array.sample_rate_option_values), sample_rate)]);
        // line_count now holds the data row count, so for example 100 rows at 30 s give 3000 s,
        // shown as "50mins 0s ".
        loggingPeriod.setText("Logging period: " + get_time_string(line_count * sample_rate));
        highTemp.setText(max_temp_string);
        lowTemp.setText(min_temp_string);
        // Compared against the -10000 sentinel. Time in alarm is the number of rows at or past the
        // threshold times the interval.
        if (high_temp_alarm != -10000) {
            int time_in_seconds = (high_temp_alarm_count * sample_rate);
            highTempAlarm.setText(high_temp_alarm + Axis1Symbol + " Time in alarm: " + get_time_string(time_in_seconds));
        } else highTempAlarm.setText("Not set");
        if (low_temp_alarm != -10000) {
            int time_in_seconds = (low_temp_alarm_count * sample_rate);
            lowTempAlarm.setText(low_temp_alarm + Axis1Symbol + " Time in alarm: " + get_time_string(time_in_seconds));
        } else lowTempAlarm.setText("Not set");
        highRH.setText(max_humidity_string);
        lowRH.setText(min_humidity_string);
        if (high_rh_alarm != -10000) {
            int time_in_seconds = (high_rh_alarm_count * sample_rate);
            highRHAlarm.setText(high_rh_alarm + Axis2Symbol + " Time in alarm: " + get_time_string(time_in_seconds));
        } else highRHAlarm.setText("Not set");
        if (low_rh_alarm != -10000) {
            int time_in_seconds = (low_rh_alarm_count * sample_rate);
            lowRHAlarm.setText(low_rh_alarm + Axis2Symbol + " Time in alarm: " + get_time_string(time_in_seconds));
        } else lowRHAlarm.setText("Not set");

    }

    /**
     * Linear search returning the first index holding the value, or 0 when none does, so callers
     * fall back to the first entry.
     */
    int find_current_position(int[] input, int value_to_look_for) {
        int count;
        for (count = 0; count < input.length; count++) {
            if (input[count] == value_to_look_for) {
                return count;
            }
        }
        return 0; //select first
    }

    /**
     * Splits seconds into days, hours, minutes and seconds by repeated subtraction. Zero days,
     * hours and minutes are left out, but seconds are always written. Example: 90061 takes one
     * pass each for 86400, 3600 and 60, then leaves 1 second, giving "1days 1hrs 1mins 1s ". Zero
     * or negative input skips the loop and gives "0s ".
     */
    String get_time_string(int input_time_in_seconds) {
        StringBuilder output_string = new StringBuilder();
        int time_in_seconds = input_time_in_seconds;
        int days = 0;
        long hours = 0;
        long minutes = 0;
        long seconds = 0;

        while (time_in_seconds > 0) {
            if (time_in_seconds >= 86400) {
                days++;
                time_in_seconds -= 86400;
            } else if (time_in_seconds >= 3600) {
                hours++;
                time_in_seconds -= 3600;
            } else if (time_in_seconds >= 60) {
                minutes++;
                time_in_seconds -= 60;
            } else {
                seconds = time_in_seconds;
                time_in_seconds = 0;
            }
        }

        if (days != 0) output_string.append(days).append("days ");
        if (hours != 0) output_string.append(hours).append("hrs ");
        if (minutes != 0) output_string.append(minutes).append("mins ");
        output_string.append(seconds).append("s ");

        return output_string.toString();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        landscapeOrPortrait();
    }

    /**
     * Portrait restores the action bar, window flags and stats panel. A phone in landscape goes
     * full screen with both hidden, so the graph gets the whole display. A tablet in landscape
     * keeps whatever state it already had.
     */
    void landscapeOrPortrait() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getSupportActionBar().show();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            statsLayout.setVisibility(View.VISIBLE);
        } else if (isTablet(this)) {
        } else //phone in landscape: go fullscreen
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getSupportActionBar().hide();
            statsLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Wires the Yes button of the dialog built by mGlobals.newYesNoDialog. The file is removed
     * only when that button is tapped, and the activity then closes because there is nothing left
     * to view.
     */
    void delete_file() {
        final AlertDialog deleteDialog = mGlobals.newYesNoDialog(View_Data.this, "Are you sure you want to delete this file?");

        Button YESbutton = (Button) deleteDialog.findViewById(R.id.YESbutton);
        YESbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = new File(filename);
                file.delete();
                Toast.makeText(getApplicationContext(), "File deleted from memory", Toast.LENGTH_LONG).show();
                finish();
                deleteDialog.dismiss();
            }
        });
    }

    /**
     * Writes every path in _files into one zip at zipFile, naming each entry by the text after its
     * last "/", so folders are not kept. Any exception is printed and swallowed, and the caller
     * carries on with whatever was written. Two inputs with the same base name make putNextEntry
     * throw a ZipException, which stops the loop at that point.
     */
    void zip(String[] _files, File zipFile) {
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];

            for (String _file : _files) {
                Log.v("Compress", "Adding: " + _file);
                FileInputStream fi = new FileInputStream(_file);
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(_file.substring(_file.lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                // read returns -1 at end of file. count can be less than BUFFER, so only count
                // bytes are written each pass.
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_data, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Email runs create_zip on the thread pool for the same reason load_data does. Delete asks
        // for confirmation first. Home behaves like the back key, so the fade transition and load
        // cancellation apply.
        switch (item.getItemId()) {
            case R.id.action_email:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new create_zip().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new create_zip().execute();
                }
                return true;
            case R.id.action_delete:
                delete_file();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Inflates the help layout into a padding-free AlertDialog whose continue button closes it.
     * Each call builds and shows a new dialog.
     */
    void showHelp() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View helpScreen = inflater.inflate(R.layout.menu_view_data_help, null);
        Button continueButton = (Button) helpScreen.findViewById(R.id.continueButton);

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(helpScreen, 0, 0, 0, 0);
        dialog.show();

        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }


    /**
     * Methods the graph page calls through the AndroidJS object; each getter hands back a field
     * that load_data filled. WebView calls these on its own background thread, not the UI thread.
     */
    private class AndroidJS {
        @JavascriptInterface
        public void hide_progress_bar() {
            runOnUiThread(new Runnable() {
                public void run() {
                    webviewLayout.setVisibility(View.VISIBLE);
                    load_data_progress_bar.hide();
                    whiteBackgroundLoaded = true;
                }
            });
        }

        /**
         * Returns -10000 when the file sets no such alarm; the same holds for the other alarm
         * getters.
         */
        @JavascriptInterface
        public float getAxis1HighAlarm() {
            return high_temp_alarm;
        }

        @JavascriptInterface
        public String getAxis1Color() {
            // Fixed series colours for the three plotted columns.
            return "#f43e3c";
        }

        @JavascriptInterface
        public String getAxis2Color() {
            return "#3fa5e7";
        }

        @JavascriptInterface
        public String getAxis3Color() {
            return "#62b948";
        }

        @JavascriptInterface
        public float getAxis1LowAlarm() {
            return low_temp_alarm;
        }

        @JavascriptInterface
        public float getAxis2HighAlarm() {
            return high_rh_alarm;
        }

        @JavascriptInterface
        public float getAxis2LowAlarm() {
            return low_rh_alarm;
        }

        @JavascriptInterface
        public String getTitle() {
            return logger_name;
        }

        @JavascriptInterface
        public String getAxis1Symbol() {
            return Axis1Symbol;
        }

        @JavascriptInterface
        public String getAxis2Symbol() {
            return Axis2Symbol;
        }

        @JavascriptInterface
        public long get_sample_rate() {
            // sample_rate is in seconds, while the page gets milliseconds, so 30 becomes 30000.
            return sample_rate * 1000;
        }

        @JavascriptInterface
        public long get_start_time() {
            return start_time;
        }

        @JavascriptInterface
        public String getaxis1Data() {
            // Comma-joined values for each column, exactly as text from the file.
            return channel_1_data.toString();
        }

        @JavascriptInterface
        public String getaxis2Data() {
            return channel_2_data.toString();
        }

        @JavascriptInterface
        public String getaxis3Data() {
            return channel_3_data.toString();
        }

        @JavascriptInterface
        public String getaxis1Title() {
            return Axis1title;
        }

        @JavascriptInterface
        public String getaxis2Title() {
            return Axis2title;
        }

        @JavascriptInterface
        public String getaxis3Title() {
            return Axis3title;
        }
    }

    /**
     * Shares the data file and a graph screenshot in one zip. onPreExecute switches the page to a
     * white background, and doInBackground waits for the page to call back. It then captures and
     * saves the image, zips both files and opens a share chooser, and onPostExecute switches the
     * page back.
     */
    private class create_zip extends AsyncTask<Void, Void, Integer> {
        private final ProgressDialog zipFileDialog = new ProgressDialog(View_Data.this);
        File screenshotFile;
        File directory;

        protected void onPreExecute() {
            zipFileDialog.setMessage("Packaging data, please wait...");
            zipFileDialog.show();
            // Cleared before the page repaints, so the wait below only ends after
            // hide_progress_bar runs again for this request.
            whiteBackgroundLoaded = false;
            myWebView.loadUrl("javascript:whiteBackground(1)");
        }

        protected Integer doInBackground(final Void... args) {
            // Spins without sleeping until the bridge sets the flag. If the page never calls back,
            // this thread never finishes.
            while (!whiteBackgroundLoaded) {//Wait for white background to be displayed

            }

            // Views may only be drawn on the UI thread, so the capture runs there while this
            // thread waits for it.
            FutureTask<Bitmap> capture = new FutureTask<>(new Callable<Bitmap>() {
                public Bitmap call() {
                    myWebView.setDrawingCacheEnabled(true);
                    // The cached drawing is copied with createBitmap before caching is turned off,
                    // because disabling the cache discards the cached bitmap.
                    Bitmap bitmap = Bitmap.createBitmap(myWebView.getDrawingCache());
                    myWebView.setDrawingCacheEnabled(false);
                    return bitmap;
                }
            });
            runOnUiThread(capture);
            Bitmap bitmap;
            try {
                bitmap = capture.get();
            } catch (InterruptedException | ExecutionException e) {
                // A failed or interrupted capture ends the task with an unchecked exception.
                throw new RuntimeException(e);
            }

            directory = new File(mGlobals.ChosenDirectory);
            // The screenshot lands in the chosen folder, named after logger_name, so a later share
            // for the same logger overwrites it.
            screenshotFile = new File(directory + "/" + logger_name + ".jpg");

            FileOutputStream fout;
            try {
                fout = new FileOutputStream(screenshotFile);
                // 100 is the highest JPEG quality setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                fout.flush();
                fout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The zip sits beside the data file with ".txt" swapped for ".zip", so "/logs/a.txt"
            // becomes "/logs/a.zip". split cuts at the first ".txt".
            String zipname = filename.split("\\.txt")[0] + ".zip";
            File zipFile = new File(zipname);
            String[] files = {filename, screenshotFile.getAbsolutePath()};

            zip(files, zipFile);

            Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
            i.setType("application/zip");
            i.putExtra(Intent.EXTRA_SUBJECT, "Data file for logger: " + logger_name);
            String default_email = mGlobals.prefs.getString(mGlobals.KEY_EMAIL_SETTING, "");

            // A stored address longer than one character pre-fills the recipient; otherwise the
            // user enters one.
            if (default_email.length() > 1)
                i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{default_email});

            ArrayList<Uri> uris = new ArrayList<>();
            // Shared as a file URI inside the list that ACTION_SEND_MULTIPLE expects for
            // EXTRA_STREAM.
            uris.add(Uri.parse("file://" + zipFile));
            i.putExtra(Intent.EXTRA_STREAM, uris);

            startActivity(Intent.createChooser(i, "Send to:"));

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Restores the page's normal background once the share chooser has been opened.
            myWebView.loadUrl("javascript:whiteBackground(0)");
            zipFileDialog.dismiss();
        }
    }

    /**
     * Reads the whole file on a background thread. It returns 0 when the file is missing or has no
     * data rows, 1 on other read errors and 2 on success, and onPostExecute acts on that code.
     */
    private class load_data extends AsyncTask<Void, Void, Integer> {
        protected Integer doInBackground(final Void... args) {
            file = new File(filename);

            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                line_count = 0;
                channel_1_data = new StringBuilder();
                channel_2_data = new StringBuilder();
                channel_3_data = new StringBuilder();

                while ((line = br.readLine()) != null) {

                    // Header row: column 0 is the logger name, and columns from 2 on are matched
                    // by name, ignoring case. Alarm headers must match exactly, while channel
                    // headers only need to contain their key word, so "high alarm rh" sets only
                    // the humidity alarm location.
                    if (line_count == 0) {
                        String[] splitter = line.split(",");
                        logger_name = splitter[0];

                        for (int count = 2; count < splitter.length; count++) {
                            String header_string = splitter[count].toLowerCase();
                            if (header_string.contains("fahrenheit")) {
                                Axis1title = "Temperature";
                                Axis1Symbol = "°F";
                                axis1_dataLocation = count;
                            } else if (header_string.contains("celsius")) {
                                Axis1title = "Temperature";
                                Axis1Symbol = "°C";
                                axis1_dataLocation = count;
                            } else if (header_string.equals("high alarm")) {
                                axis1_highAlarmLocation = count;
                            } else if (header_string.equals("low alarm")) {
                                axis1_lowAlarmLocation = count;
                            } else if (header_string.contains("humidity")) {
                                Axis2title = "Humidity";
                                Axis2Symbol = "%RH";
                                axis2_dataLocation = count;
                            } else if (header_string.equals("high alarm rh")) {
                                axis2_highAlarmLocation = count;
                            } else if (header_string.equals("low alarm rh")) {
                                axis2_lowAlarmLocation = count;
                            } else if (header_string.contains("dew point")) {
                                Axis3title = "Dew Point";
                                axis3_dataLocation = count;
                            }
                        }
                        line_count++;
                    } else {  //Reading in data
                        String[] axis_data = line.split(",");

                        // Rows whose first field is empty are skipped without counting, so they
                        // never affect timing or statistics.
                        if (axis_data[0].equals(""))
                            continue;   //Prevent crash when text file has nothing in it

                        // Alarm thresholds are read only from the first data row, and later rows'
                        // alarm columns are ignored. A location of 0 means the header had no such
                        // column, so the -10000 default stays.
                        if (line_count == 1) {
                            time_stamp_1 = axis_data[1];

                            if (axis1_highAlarmLocation != 0)
                                high_temp_alarm = parseFloat(axis_data[axis1_highAlarmLocation]);

                            if (axis2_highAlarmLocation != 0)
                                high_rh_alarm = parseFloat(axis_data[axis2_highAlarmLocation]);

                            if (axis1_lowAlarmLocation != 0)
                                low_temp_alarm = parseFloat(axis_data[axis1_lowAlarmLocation]);

                            if (axis2_lowAlarmLocation != 0)
                                low_rh_alarm = parseFloat(axis_data[axis2_lowAlarmLocation]);
                        } else if (line_count == 2) {
                            time_stamp_2 = axis_data[1];
                        }
                        temporary_axis1_value = parseFloat(axis_data[axis1_dataLocation]);

                        // >= and <= mean ties move the recorded time to the latest row with that
                        // value; humidity below works the same way.
                        if (temporary_axis1_value >= highest_temp) {
                            highest_temp = temporary_axis1_value;
                            high_temp_time = axis_data[1];
                        }

                        if (temporary_axis1_value <= lowest_temp) {
                            lowest_temp = temporary_axis1_value;
                            low_temp_time = axis_data[1];
                        }

                        temporary_axis2_value = parseFloat(axis_data[axis2_dataLocation]);

                        if (temporary_axis2_value >= highest_rh) {
                            highest_rh = temporary_axis2_value;
                            high_rh_time = axis_data[1];
                        }

                        if (temporary_axis2_value <= lowest_rh) {
                            lowest_rh = temporary_axis2_value;
                            low_rh_time = axis_data[1];
                        }

                        // Thresholds are inclusive: with a high alarm of 30, a reading of 30.0
                        // counts as in alarm.
                        if ((axis1_highAlarmLocation != 0) && (temporary_axis1_value >= high_temp_alarm))
                            high_temp_alarm_count++;
                        if ((axis1_lowAlarmLocation != 0) && (temporary_axis1_value <= low_temp_alarm))
                            low_temp_alarm_count++;
                        if ((axis2_highAlarmLocation != 0) && (temporary_axis2_value >= high_rh_alarm))
                            high_rh_alarm_count++;
                        if ((axis2_lowAlarmLocation != 0) && (temporary_axis2_value <= low_rh_alarm))
                            low_rh_alarm_count++;

                        // The raw text is appended, not the parsed floats, so the page sees the
                        // file's own number formatting. total_time adds up the milliseconds spent
                        // appending.
                        started_adding = System.currentTimeMillis();
                        channel_1_data.append(axis_data[axis1_dataLocation]).append(",");
                        channel_2_data.append(axis_data[axis2_dataLocation]).append(",");
                        channel_3_data.append(axis_data[axis3_dataLocation]).append(",");
                        finished_adding = System.currentTimeMillis();
                        total_time += (finished_adding - started_adding);

                        line_count++;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return 0;
            } catch (IOException e) {
                e.printStackTrace();
                return 1;
            }

            // Fewer than 2 means no data row was counted (only a header, or an empty file), and
            // that is reported like a missing file.
            if (line_count < 2) {
                return 0;
            } else {
                // Removes the header from the count: a header and 3 data rows leave 4, which
                // becomes 3.
                line_count--;

                // Each buffer ends with a comma after its last value, and cutting one character
                // leaves a plain comma-separated list. At least one row was appended on this path,
                // so no buffer is empty here.
                channel_1_data.setLength(channel_1_data.length() - 1);
                channel_2_data.setLength(channel_2_data.length() - 1);
                channel_3_data.setLength(channel_3_data.length() - 1);

                // File time stamps are read as "yyyy-MM-dd HH:mm:ss" in the device time zone. The
                // four reformats share one try, so a stamp that fails to parse stays raw along
                // with the ones after it.
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                FastDateFormat output_format = FastDateFormat.getInstance("dd MMM yyyy hh:mm:ss a");

                try {
                    high_temp_time = output_format.format(sdf.parse(high_temp_time));
                    low_temp_time = output_format.format(sdf.parse(low_temp_time));
                    high_rh_time = output_format.format(sdf.parse(high_rh_time));
                    low_rh_time = output_format.format(sdf.parse(low_rh_time));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                try {
                    Date front = sdf.parse(time_stamp_1);
                    if (time_stamp_2 != null) {
                        Date back = sdf.parse(time_stamp_2);
                        // Interval in seconds from the first two rows: 10:00:00 and 10:00:30 give
                        // 30000 ms, then 30. With a single data row there is no second stamp and 1
                        // is used.
                        sample_rate = (int) (back.getTime() - front.getTime());
                        sample_rate /= 1000;
                    } else
                        sample_rate = 1;

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(front);
                    start_time = cal.getTimeInMillis();
                    // Adds the zone offset at that instant, so the value read as UTC shows the
                    // logged local wall-clock time. In a zone at UTC+2 this adds 7200000 ms.
                    long timezone_offset = (cal.getTimeZone().getOffset(start_time));
                    start_time += timezone_offset;

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Each line joins the float value, its unit and the display time, for example
                // "23.5°C at " followed by the time.
                max_temp_string = highest_temp + Axis1Symbol + " at " + high_temp_time;
                min_temp_string = lowest_temp + Axis1Symbol + " at " + low_temp_time;
                max_humidity_string = highest_rh + Axis2Symbol + " at " + high_rh_time;
                min_humidity_string = lowest_rh + Axis2Symbol + " at " + low_rh_time;

                return 2;
            }
        }

        /**
         * Runs on the UI thread. Results 0 and 1 close the activity with a message. Result 2 keeps
         * the dialog up with a new message while push_data_to_screen builds the graph, and the
         * page hides the dialog later.
         */
        protected void onPostExecute(Integer result) {
            if (result == 0) {
                Toast.makeText(getApplicationContext(),
                        "Could not open file", Toast.LENGTH_LONG).show();
                load_data_progress_bar.dismiss();
                finish();
            } else if (result == 1) {
                Toast.makeText(getApplicationContext(),
                        "Could not open file - make sure logger is disconnected from PC", Toast.LENGTH_LONG).show();
                load_data_progress_bar.dismiss();
                finish();
            } else {
                //Load webview stuff
                load_data_progress_bar.setMessage("Building graph");
                push_data_to_screen();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancelling the load means its onPostExecute is not called, so a late result neither
        // builds the graph nor finishes the activity again. The fade animation then replaces the
        // default exit transition.
        load_data.cancel(true);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

}
