/*
 * Runs a settings screen whose four rows show the file save directory, default temperature unit,
 * default email address and a reset action. Values come from mGlobals and its shared preferences.
 * refresh_settings_listview rebuilds the row values and hands them to AppSettingsAdapter. A tap on
 * a row is dispatched by its position to a dialog. Each dialog writes its choice to preferences
 * (or through mGlobals.change_filesave_directory) and then calls refresh_settings_listview so the
 * list shows the new value. The directory picker works recursively: tapping a folder opens a fresh
 * dialog for it, and fileList always describes the rows of the dialog opened last.
 */
package com.FenneTec.EasyLogBT;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.FenneTec.EasyLogBT.Adapters.AppSettingsAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public class Application_Settings extends BaseActivity {

    /**
     * Holds the File behind each row of the most recently built directory dialog, index for index.
     * showFileListDialog overwrites it each time, so the row click handler reads the newest
     * listing.
     */
    private File fileList[];

    /**
     * These constants must follow the order of settings[], because the click switch compares the
     * tapped row position directly against them.
     */
    public static final int FILE_SAVE_LOCATION = 0;
    public static final int DEFAULT_TEMP = 1;
    public static final int DEFAULT_EMAIL_ADDRESS = 2;
    public static final int RESTORE_DEFAULT = 3;

    String settings[] = {"File save directory","Default temperature value","Default email address","Restore default settings"};
    /**
     * Parallel to settings[]: values[n] is the second line shown under settings[n], filled by
     * refresh_settings_listview.
     */
    String values[] = new String[settings.length];
    /**
     * The preference KEY_TEMP_SETTING stores an index into this array, so reordering entries
     * changes the meaning of saved values; index 2 is the default.
     */
    String temp_setting[] = {"Celsius","Fahrenheit","Previous setting"};

    private ListView settings_list;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.onCreateDrawer(R.layout.activity_application_settings);
        settings_list = (ListView) findViewById(R.id.settings_list);

        settings_list.setOnItemClickListener(mDeviceClickListener);
        // The click listener is attached first; this call then fills values[] and installs the
        // adapter.
        refresh_settings_listview();

        // The drawer indicator is replaced by a back arrow whose click goes through onBackPressed,
        // so the fade transition is applied there too.
        drawerToggle.setDrawerIndicatorEnabled(false);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mGlobals.clickTimerOK()){
                    mGlobals.newHelpMenu(Application_Settings.this, getResources().getString(R.string.appSettingsHelp));
                }
            }
        });
    }

    /**
     * Rereads every value from mGlobals and preferences and installs a new adapter each time
     * rather than updating the old one.
     */
    void refresh_settings_listview(){
        values[0] = mGlobals.ChosenDirectory;
        // With no stored value, index 2 ("Previous setting") is used.
        values[1] = temp_setting[mGlobals.prefs.getInt(mGlobals.KEY_TEMP_SETTING, 2)]; //Default to previous setting option
        // A stored string of zero or one character is shown as "No default set"; after a reset the
        // stored value is "", so this branch is taken.
        if(mGlobals.prefs.getString(mGlobals.KEY_EMAIL_SETTING, "").length()>1){
            values[2] = mGlobals.prefs.getString(mGlobals.KEY_EMAIL_SETTING, "");
        } else{
            values[2] = "No default set";
        }
        values[3] = "Restore settings to factory default";
        settings_list.setAdapter(new AppSettingsAdapter(this, settings, values));
    }


    /**
     * Returns only the subdirectories of the given path, sorted by pathname, and never null: a
     * missing path or a failed listing both give an empty array.
     */
    private File[] loadFileList(String directory) {
        File path = new File(directory);
        File[] files;

        if(path.exists()){
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    return sel.isDirectory();
                }
            };

            files = path.listFiles(filter);

            if (files == null){
                files = new File[0];
            }
            Arrays.sort(files);
        }else{
            files = new File[0];
        }
        return files;
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // The row position is matched against the position constants above.
            switch(position){
                case FILE_SAVE_LOCATION:
                    showFileListDialog(mGlobals.ChosenDirectory, Application_Settings.this);
                    break;
                case DEFAULT_TEMP:
                    //Use the helper in mGlobals, which already has the dialog formatting set up.
                    final AlertDialog dialog2 = mGlobals.newOptionListview(Application_Settings.this, temp_setting, mGlobals.prefs.getInt(mGlobals.KEY_TEMP_SETTING, 2));

                    TextView descriptionTV = (TextView) dialog2.findViewById(R.id.description);
                    ImageView headerIcon = (ImageView) dialog2.findViewById(R.id.headerIcon);
                    headerIcon.setImageResource(R.drawable.ic_straighten_white_36dp);
                    headerIcon.setVisibility(View.VISIBLE);

                    descriptionTV.setText(getResources().getString(R.string.defaultTempText));

                    ListView option_listview = (ListView)dialog2.findViewById(R.id.option_listview);

                    option_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int which, long l){
                            // The row index is stored unchanged and later used as an index into
                            // temp_setting. commit() writes synchronously, so the refresh on the
                            // next line already sees the new value.
                            mGlobals.prefs.edit().putInt(mGlobals.KEY_TEMP_SETTING, which).commit();
                            refresh_settings_listview();
                            dialog2.dismiss();
                        }
                    });

                    break;
                case DEFAULT_EMAIL_ADDRESS:
                    LayoutInflater li = getLayoutInflater();
                    View dialog_edittext = li.inflate(R.layout.dialog_edittext, null);

                    final EditText input = (EditText) dialog_edittext.findViewById(R.id.customEdittext);
                    Button saveButton = (Button) dialog_edittext.findViewById(R.id.saveButton);
                    Button cancelButton = (Button) dialog_edittext.findViewById(R.id.cancelButton);
                    TextView descriptionTV2 = (TextView) dialog_edittext.findViewById(R.id.description);

                    ImageView headerIcon2 = (ImageView) dialog_edittext.findViewById(R.id.headerIcon);
                    headerIcon2.setImageResource(R.drawable.ic_email_white_36dp);
                    headerIcon2.setVisibility(View.VISIBLE);

                    descriptionTV2.setText(R.string.defaultEmail);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    // The current saved address is shown as a hint rather than as text, so the
                    // field starts empty.
                    input.setHint(mGlobals.prefs.getString(mGlobals.KEY_EMAIL_SETTING, ""));
                    input.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // A keyboard forced open this way stays up after the dialog closes, which is
                    // why both the Save and Cancel handlers hide it explicitly.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    final AlertDialog dialog = new AlertDialog.Builder(Application_Settings.this).create();
                    // Zero spacing lets the custom layout fill the dialog.
                    dialog.setView(dialog_edittext, 0, 0, 0, 0);
                    dialog.show();

                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view){
                            // Input is trimmed before validation. Invalid input, including an
                            // empty field, only shows a toast and leaves the preference unchanged,
                            // and the dialog closes either way. Clearing the address is therefore
                            // only possible through the reset action.
                            String email_address = input.getText().toString().trim();
                            if(isEmailValid(email_address)){
                                mGlobals.prefs.edit().putString(mGlobals.KEY_EMAIL_SETTING, email_address).commit();
                                refresh_settings_listview();
                            }else{
                                Toast.makeText(Application_Settings.this, email_address + " is not a valid email address", Toast.LENGTH_SHORT).show();
                            }
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            dialog.dismiss();
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view){
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            dialog.dismiss();
                        }
                    });
                    break;
                case RESTORE_DEFAULT:
                    reset_settings();
                    break;
            }
        }
    };


    /**
     * Inflates the directory layout, fills its list with the given names, and shows the dialog
     * before returning it. Callers look up the Save and Cancel buttons with dialog.findViewById
     * after this returns.
     */
    AlertDialog newFileListDialog(Context mContext, String options[]){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_file_save_directory, null);
        ListView option_listview = (ListView)layout.findViewById(R.id.option_listview);
        option_listview.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, options));

        final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
        dialog.setView(layout, 0, 0, 0, 0);
        dialog.show();
        return dialog;
    }


    //Function allows us to go up one file directory from a given directory as a string
    public String upOneDirectory(String directory){
        // Drops the last path segment and keeps a trailing slash. Example:
        // "/storage/emulated/0/Logs" splits to ["", "storage", "emulated", "0", "Logs"], and the
        // first four rebuild to "/storage/emulated/0/". For "/storage" the result is "/". Because
        // split discards trailing empty strings, "/a/b/" gives "/a/".
        String[] dirs = directory.split("/");
        StringBuilder stringBuilder = new StringBuilder("");
        for (int i=0; i<dirs.length-1; i++){
            stringBuilder.append(dirs[i]).append("/");
        }
        return stringBuilder.toString();
    }

    public void showFileListDialog(String directory, final Context context){
        // The picker is only built when external storage reports MEDIA_MOUNTED; any other state
        // falls through to the toast at the end.
        String sdStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {

            File tempFileList[] = loadFileList(directory);
            String filenameList[];

            // At the root there is no parent, so no "Up" row is added. Elsewhere row 0 is the
            // parent and every folder moves down by one, keeping fileList and filenameList aligned
            // with the list rows.
            if(directory.equals("/")){
                fileList = new File[tempFileList.length];
                filenameList = new String[tempFileList.length];
                for (int i = 0; i < tempFileList.length; i++) {
                    fileList[i] = tempFileList[i];
                    filenameList[i] = tempFileList[i].getName();
                }
            }else{
                fileList = new File[tempFileList.length+1];
                filenameList = new String[tempFileList.length+1];

                // The parent path keeps its trailing slash, for example "/storage/", but
                // getAbsolutePath on the next dialog's click gives "/storage". Going up from
                // "/storage" gives "/", which matches the root check above.
                fileList[0] = new File(upOneDirectory(directory));
                filenameList[0] = "\u25B2Up one folder\u25B2";

                for (int i = 0; i < tempFileList.length; i++) {
                    fileList[i+1] = tempFileList[i];
                    filenameList[i+1] = tempFileList[i].getName();
                }
            }




            //Build the directory list dialog with the formatting already set up.
            final AlertDialog dialog = newFileListDialog(this, filenameList);

            ListView option_listview = (ListView)dialog.findViewById(R.id.option_listview);

            Button saveButton = (Button) dialog.findViewById(R.id.saveButton);
            Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
            TextView directoryTextview = (TextView) dialog.findViewById(R.id.directoryTextview);

            ImageView headerIcon = (ImageView) dialog.findViewById(R.id.headerIcon);
            headerIcon.setImageResource(R.drawable.ic_save_white_36dp);
            headerIcon.setVisibility(View.VISIBLE);

            // The text shows the folder being browsed. Save commits this folder, not any
            // highlighted row.
            directoryTextview.setText("Data will be saved to:\r\n" + directory);

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The saved value is the directory this dialog was opened for; refresh then
                    // shows it as the first row's value.
                    mGlobals.change_filesave_directory(directory);
                    refresh_settings_listview();
                    dialog.dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            option_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int which, long l){

                    // which indexes fileList, which was built for this dialog's rows. If the entry
                    // is no longer a directory, no new dialog opens and this one just closes.
                    File chosenFile = fileList[which];
                    if (chosenFile.isDirectory()){
                        //Reopen the list for the chosen directory (or the parent for "Up one folder")
                        showFileListDialog(chosenFile.getAbsolutePath(), context);
                    }

                    // The old dialog is dismissed after any new one has been shown, so only the
                    // new listing stays open.
                    dialog.dismiss();
                }
            });


        }else{
            // The toast is shown when storage is not mounted; the setting stays unchanged.
            Toast.makeText(Application_Settings.this, "A file save location is currently not available. This device may be connected to a PC or is running an older version of Android that is missing an SD card.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for confirmation through mGlobals.newYesNoDialog; only the YES button is wired up here.
     */
    public void reset_settings(){
        final AlertDialog dialog = mGlobals.newYesNoDialog( Application_Settings.this, "Are you sure you want to reset all settings back to defaults?" );
        Button YESbutton = (Button) dialog.findViewById(R.id.YESbutton);

        YESbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // The default is written first and then read back into ChosenDirectory, so the
                // in-memory copy used by refresh matches the stored one.
                mGlobals.prefs.edit().putString(mGlobals.KEY_DIRECTORY_SELECTED, mGlobals.default_directory).commit();
                mGlobals.ChosenDirectory = mGlobals.prefs.getString(mGlobals.KEY_DIRECTORY_SELECTED, mGlobals.default_directory);
                // Temperature returns to index 2 and the email to "", which refresh shows as "No
                // default set".
                mGlobals.prefs.edit().putInt(mGlobals.KEY_TEMP_SETTING, 2).commit();
                mGlobals.prefs.edit().putString(mGlobals.KEY_EMAIL_SETTING, "").commit();
                // These help and tutorial flags are set back to true along with the other
                // settings.
                mGlobals.prefs.edit().putBoolean(mGlobals.HOME_SCREEN_TUTORIAL, true).commit();
                mGlobals.prefs.edit().putBoolean(mGlobals.FIRST_TIME_HELP, true).commit();
                mGlobals.prefs.edit().putBoolean(mGlobals.FIRST_TIME_LOGGER_CONNECTED_HELP, true).commit();
                mGlobals.prefs.edit().putBoolean(mGlobals.FIRST_TIME_VIEW_GRAPH_HELP, true).commit();
                Toast.makeText(Application_Settings.this, "All settings have been returned to their default values", Toast.LENGTH_LONG).show();
                refresh_settings_listview();
                dialog.dismiss();
            }
        });
    }

    boolean isEmailValid(CharSequence email) {
        // matches() requires the whole string to fit Android's built-in email pattern, not just a
        // part of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the fade animation to the transition that super.onBackPressed starts.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
}
