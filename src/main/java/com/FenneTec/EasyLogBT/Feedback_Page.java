package com.FenneTec.EasyLogBT;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

//This class specifies what to do when the feedback page is loaded.

public class Feedback_Page extends BaseActivity {

    /**
     * Built once in onCreate and appended to every feedback email.
     */
    private StringBuilder phone_information;
    private Spinner spinner;
    /**
     * Order must match the spinner positions, since the subject indexes this array by the selected
     * position.
     */
    private final String feedback_types[] = {"Question","Problem","Request","Other"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_page);
        super.onCreateDrawer(R.layout.activity_feedback_page);

        drawerToggle.setDrawerIndicatorEnabled(false);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        phone_information = new StringBuilder();

        spinner = (Spinner) findViewById(R.id.feedback_type);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                this, R.layout.graphic_spinner_item_template, feedback_types);

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);

        /*
            The purpose of this block is to get the phone information to add
            to the email so that I have some background info on the customers.
            I get the following pieces of information
            -Name of the phone
            -App version name
            -Phone memory available
            -App density units
            -Phone height in dp
            -Phone width in dp
         */

        phone_information.append("\r\n\r\nDevice name: ").append(Build.MANUFACTURER).append("/").append(Build.MODEL).append("\r\n");

        // Stays null if the package lookup fails. The "App Version" line is then left out.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pInfo != null) {
            phone_information.append("App Version: ").append(pInfo.versionName).append("\r\n");
        }

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Bytes to megabytes using 1048576 = 1024 × 1024, with integer division truncating. For
        // example, 2147483648 bytes gives 2048.
        long availableMegs = mi.availMem / 1048576L;
        phone_information.append("Memory available: ").append(availableMegs).append("MB\r\n");

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        // Converts pixels to dp. For example, 1080 px at density 3.0 gives 360 dp.
        float density  = getResources().getDisplayMetrics().density;
        float dpHeight = outMetrics.heightPixels / density;
        float dpWidth  = outMetrics.widthPixels / density;

        // If the lookup throws, the "Build Version: " label has already been appended. The
        // density, height and width values are then left out.
        try {
            phone_information.append("Build Version: ").append(getPackageManager().getPackageInfo(getPackageName(), 0).versionName).append("\r\nDensity: ").append(density).append("\r\nHeight: ").append(dpHeight).append("\r\nWidth: ").append(dpWidth);
        } catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mGlobals.clickTimerOK()){
                    mGlobals.newHelpMenu(Feedback_Page.this, getResources().getString(R.string.feedbackHelp));
                }
            }
        });
    }

    /**
     * Only the description is required. Name, company and phone may be empty and are sent as blank
     * fields.
     */
    public void send_feedback(View v) { //Function gets done as soon as the user presses the button on the screen


        //Setting up the variables for the stuff the user has entered in the project form
        //The 4 areas they could have entered data into are the person giving feedback, the description of the feedback, the company name and their phone number
        EditText person_giving_feedback = (EditText)findViewById(R.id.person_giving_feedback);
        EditText description_text = (EditText)findViewById(R.id.description_text);
        EditText companyName = (EditText)findViewById(R.id.companyName);
        EditText phoneNumber = (EditText)findViewById(R.id.phoneNumber);

        if(description_text.getText().toString().equals("")){
            Toast.makeText(Feedback_Page.this, "Please enter a description. Thanks!", Toast.LENGTH_SHORT).show();
        }else {
            //Then the user has entered a description. We're basically sending an email with the information as set out in the following block of code.

            Intent i = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.support_email)}); //Support address taken from resources
            // Subject has the form "<app name> - Problem", using the type selected in the spinner.
            i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " - " + feedback_types[spinner.getSelectedItemPosition()]);
            i.putExtra(Intent.EXTRA_TEXT, "Name: " + person_giving_feedback.getText().toString().trim() + "\r\n" +
                    "Company name: " + companyName.getText().toString().trim() + "\r\n" +
                    "Phone number: " + phoneNumber.getText().toString().trim() + "\r\n" +
                    "Description: \r\n" +
                    description_text.getText().toString().trim() + "\r\n" +
                    phone_information.toString());

            // The chooser lets the user pick the email app. Nothing is sent from here directly.
            startActivity(Intent.createChooser(i, "Send to:"));
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
}
