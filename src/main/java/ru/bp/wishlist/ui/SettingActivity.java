/*
 * Shows the stored display and ordering preferences in switches and a currency field, and writes
 * them back through Settings each time the screen pauses. It also backs up and restores the
 * wishlist data as files. Save runs checkPermissions(1), then SaveTask, which exports JSON through
 * WishlistDao and writes it as one serialized String to a timestamped file. Restore runs
 * checkPermissions(2), then ScanFilesTask, which lists matching files in the public Downloads
 * directory and opens a picker whose choice starts RestoreTask. If a permission is missing, the
 * action resumes in onRequestPermissionsResult. The tasks share progressLayout, the single dialog,
 * fileListAdapter and lastFileName with openDialog.
 */
package ru.bp.wishlist.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

import ru.bp.wishlist.R;
import ru.bp.wishlist.adapter.StringListAdapter;
import ru.bp.wishlist.common.AppUtils;
import ru.bp.wishlist.common.DialogType;
import ru.bp.wishlist.database.WishlistDao;
import ru.bp.wishlist.model.Settings;

public class SettingActivity extends AppCompatActivity {

    private FirebaseAnalytics analytics;

    /**
     * Each task's onPreExecute makes this overlay visible, and its result method hides it again.
     * It also gets buttonListener, whose id checks match none of its ids, so a tap on it does
     * nothing. Setting the listener does make it clickable, so taps stop there.
     */
    RelativeLayout progressLayout;

    Settings settings;

    Switch showPriceSwitch, showItemNumberSwitch, showDateSwitch, showLongNamesSwitch,
            addItemsToUpSwitch, crossedOutMoveToDownSwitch, recoveredMoveToUpSwitch, notCountCrossedOutPriceSwitch;
    EditText currencyEditText;

    /**
     * checkPermissions asks only for the entries in this array that are not yet granted.
     */
    String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * SaveTask sets this on its background thread before writing, and the SAVED_SUCCESS dialog
     * reads it afterwards. It is empty until the first save.
     */
    String lastFileName = "";
    /**
     * Names resolve to the second, so two saves within the same second produce the same name.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");

    LinearLayout saveDataLayout;
    LinearLayout downloadDataLayout;

    ImageView saveDataImageView;
    ImageView downloadDataImageView;

    /**
     * ScanFilesTask replaces this with the found paths just before opening SELECT_FILE, which
     * depends on it already being set.
     */
    StringListAdapter fileListAdapter;

    /**
     * Only one dialog exists at a time: openDialog dismisses the current one before building the
     * next into these two fields.
     */
    View dialogView;
    Dialog dialog;

    /**
     * Stops at the first result that is not granted. An empty array yields true, which is why both
     * callers also require length > 0.
     */
    private boolean allGranted(int[] grantResults) {
        boolean result = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Copies every Settings field into its view. From then on the views hold the working values,
     * and onPause writes them back.
     */
    private void showSettings() {
        currencyEditText.setText(settings.currency);

        showDateSwitch.setChecked(settings.showDate);
        showItemNumberSwitch.setChecked(settings.showItemNumber);
        showPriceSwitch.setChecked(settings.showPrice);
        showLongNamesSwitch.setChecked(settings.showLongNames);
        addItemsToUpSwitch.setChecked(settings.itemsAddToUp);
        crossedOutMoveToDownSwitch.setChecked(settings.crossedOutItemsMoveToDown);
        recoveredMoveToUpSwitch.setChecked(settings.recoveredItemsMoveToUp);
        notCountCrossedOutPriceSwitch.setChecked(settings.notCountPriceOfCrossedOutItem);
    }

    /**
     * Any showing dialog is closed first, so NONE simply closes it. An unknown type also returns
     * after that, without building anything. Each known branch inflates its own layout and wires
     * its buttons, and the shared window setup below applies to all of them.
     */
    public void openDialog(int type) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (type == DialogType.NONE) return;

        if (type == DialogType.SAVED_SUCCESS) {
            dialog = new Dialog(this, R.style.CustomDialogTheme);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            dialogView = ((LayoutInflater) this.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.dialog_file_successfully_saved, null);

            TextView textView = dialogView.findViewById(R.id.textView);
            // The message is the two string resources with lastFileName plus the ".wishlist"
            // extension between them.
            textView.setText(getString(R.string.file) + " " + lastFileName + ".wishlist " + getString(R.string.successfully_saved));
            Button buttonClose = dialogView.findViewById(R.id.buttonClose);
            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                }
            };
            buttonClose.setOnClickListener(listener);
        } else if (type == DialogType.SELECT_FILE) {
            dialog = new Dialog(this, R.style.CustomDialogTheme);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            dialogView = ((LayoutInflater) this.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.dialog_select_a_file, null);

            ListView listView = dialogView.findViewById(R.id.listView);
            listView.setAdapter(fileListAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item text is an absolute path collected by ScanFilesTask. The restore is
                    // started before the picker is dismissed.
                    new RestoreTask(fileListAdapter.getItemText(position)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    dialog.dismiss();
                }
            });
        } else if (type == DialogType.FILES_NOT_FOUND) {
            dialog = new Dialog(this, R.style.CustomDialogTheme);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            dialogView = ((LayoutInflater) this.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.dialog_files_not_found, null);

            Button buttonClose = dialogView.findViewById(R.id.buttonClose);
            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                }
            };
            buttonClose.setOnClickListener(listener);
        } else if (type == DialogType.ENABLE_PERMISSIONS) {
            dialog = new Dialog(this, R.style.CustomDialogTheme);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            dialogView = ((LayoutInflater) this.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.dialog_enable_permissions, null);

            Button buttonClose = dialogView.findViewById(R.id.buttonConfirm);
            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View view) {

                    // Open the app's system settings page so the user can grant the permissions
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A "package" URI with this app's package name opens this app's own
                            // details page in system settings.
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }
                    }, 200);

                    dialog.dismiss();
                }
            };
            buttonClose.setOnClickListener(listener);
        } else {
            return;
        }

        // Android requires window features to be requested before setContentView, so this order
        // must be kept.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        // The dialog closes only through its own buttons, a list pick, or a later openDialog call.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
    }

    /**
     * Raw AsyncTask: the parameters go unused, and the outcome is passed back only through
     * saveResult.
     */
    public class SaveTask extends AsyncTask {
        /**
         * Stays -1 unless writeObject and the close after it return normally.
         */
        int saveResult = -1;

        /**
         * The file holds the JSON string written by Java serialization, not plain text, which is
         * the form RestoreTask reads back. Any JSON or I/O failure is printed and leaves
         * saveResult at -1.
         */
        protected Void saveFile(String... params) {
            File file;
            FileOutputStream fileOutputStream;
            ObjectOutputStream objectOutputStream = null;
            try {
                // The timestamp taken here becomes both the file name and the name shown in the
                // success dialog.
                lastFileName = dateFormat.format(System.currentTimeMillis());

                String jsonText = WishlistDao.exportJson(getApplicationContext());

                file = AppUtils.getWishlistFile(lastFileName);
                fileOutputStream = new FileOutputStream(file);
                objectOutputStream = new ObjectOutputStream(fileOutputStream);
                objectOutputStream.writeObject(jsonText);
                // Closing writes out what is buffered; if that fails, success is not set.
                objectOutputStream.close();

                saveResult = 1;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs after both success and failure, so a stream opened before an error still
                // gets closed. Any exception from this flush or close is only printed.
                if (objectOutputStream != null) {
                    try {
                        objectOutputStream.flush();
                        objectOutputStream.close();
                    } catch (IOException iOEx) {
                        iOEx.printStackTrace();
                    }
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread through onPostExecute. It chooses between the success dialog and
         * an error toast.
         */
        protected void showSaveResult(Void result) {
            progressLayout.setVisibility(View.GONE);

            if (saveResult == 1) {
                openDialog(DialogType.SAVED_SUCCESS);
            } else {
                AppUtils.showToast(getApplicationContext(), getString(R.string.error_saving));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return saveFile((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showSaveResult((Void) result);
        }
    }

    /**
     * Reads one file chosen in the picker. result stays -1 unless importJson returns, and only the
     * value 1 counts as success.
     */
    public class RestoreTask extends AsyncTask {
        int result = -1;
        String filePath;

        public RestoreTask(String filePath) {
            this.filePath = filePath;
        }

        protected Void restoreFile(String... params) {
            File file = new File(filePath);

            ObjectInputStream objectInputStream;
            FileInputStream fileInputStream = null;
            String jsonText;
            try {
                fileInputStream = new FileInputStream(file);
                // resolveClass accepts only java.lang.String and refuses every proxy class. A file
                // whose object needs any other class fails with InvalidClassException before an
                // instance is built, and the IOException branch catches it.
                objectInputStream = new ObjectInputStream(fileInputStream) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!String.class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in wishlist file");
                        }
                        return super.resolveClass(desc);
                    }

                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                        throw new InvalidClassException("Unexpected proxy class in wishlist file");
                    }
                };
                // The top-level object must be the single String that SaveTask wrote.
                jsonText = objectInputStream.readObject().toString();

                // Whatever importJson returns is stored. A thrown JSONException leaves result at
                // -1.
                result = WishlistDao.importJson(getApplicationContext(), jsonText);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Only the underlying file stream is closed, which releases the file even when the
                // object stream could not be built.
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException iOEx) {
                        iOEx.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Shows a success toast for result 1 and a "try again" toast for every other value.
         */
        protected void showRestoreResult(Void result) {
            progressLayout.setVisibility(View.GONE);

            if (this.result == 1) {
                AppUtils.showToast(getApplicationContext(), getString(R.string.message_successfully));
            } else {
                AppUtils.showToast(getApplicationContext(), getString(R.string.message_please_try_again));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return restoreFile((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showRestoreResult((Void) result);
        }
    }

    /**
     * Collects absolute paths into foundFiles, and the UI-thread result method then picks a dialog
     * from them.
     */
    public class ScanFilesTask extends AsyncTask {
        ArrayList<String> foundFiles = new ArrayList<>();

        /**
         * The return value is always null, and results travel through foundFiles. A missing,
         * unreadable or empty directory leaves the list empty, which leads to FILES_NOT_FOUND.
         */
        protected String scanDownloads(String... params) {
            File dir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);

            // Creates Downloads if it does not exist. The boolean result is ignored.
            dir.mkdirs();
            File[] files = dir.listFiles();
            // listFiles gives null when the directory cannot be listed.
            if (files == null || files.length == 0) return null;
            for (int i = 0; i < files.length; i++) {
                // Matches any name that contains ".wishlist" anywhere, not only as a suffix. For
                // example, "x.wishlist.bak" is also listed.
                if (files[i].getName().contains(".wishlist")) {
                    // Inserting at index 0 puts the paths in the reverse of the order listFiles
                    // returned.
                    foundFiles.add(0, files[i].getAbsolutePath());
                }
            }

            return null;
        }

        protected void showScanResult(String result) {
            progressLayout.setVisibility(View.GONE);

            // A non-empty list becomes the picker's adapter; an empty one shows the "not found"
            // dialog instead.
            if (foundFiles.size() > 0) {
                fileListAdapter = new StringListAdapter(getApplicationContext(), foundFiles);
                openDialog(DialogType.SELECT_FILE);
            } else {
                openDialog(DialogType.FILES_NOT_FOUND);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return scanDownloads((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showScanResult((String) result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("nameActivity", this.getClass().getSimpleName());
        analytics.logEvent("openActivity", bundle);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Built from the application context, so it does not hold a reference to this activity.
        settings = new Settings(getApplicationContext());

        currencyEditText = findViewById(R.id.editTextCurrency);

        showDateSwitch = findViewById(R.id.switchShowDate);
        showItemNumberSwitch = findViewById(R.id.switchShowItemNumber);
        showPriceSwitch = findViewById(R.id.switchShowPrice);
        showLongNamesSwitch = findViewById(R.id.switchShowLongNames);
        addItemsToUpSwitch = findViewById(R.id.switchItemsAddToUp);
        crossedOutMoveToDownSwitch = findViewById(R.id.switchCrossedOutItemsMoveToDown);
        recoveredMoveToUpSwitch = findViewById(R.id.switchRecoveredItemsMoveToUp);
        notCountCrossedOutPriceSwitch = findViewById(R.id.switchNotCountPriceOfCrossedOutItem);

        progressLayout = findViewById(R.id.relativeLayoutProgress);

        saveDataLayout = findViewById(R.id.linearLayoutSaveData);
        saveDataImageView = findViewById(R.id.imageViewSaveData);

        downloadDataLayout = findViewById(R.id.linearLayoutDownloadData);
        downloadDataImageView = findViewById(R.id.imageViewDownloadData);

        View.OnClickListener buttonListener = new View.OnClickListener() {
            public void onClick(View v) {

                // The row and its icon both lead to the same action. The request code passed to
                // checkPermissions decides which case of onRequestPermissionsResult resumes it.
                if (v.getId() == R.id.linearLayoutSaveData || v.getId() == R.id.imageViewSaveData) {
                    if (checkPermissions(1)) {
                        new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    }
                } else if (v.getId() == R.id.linearLayoutDownloadData || v.getId() == R.id.imageViewDownloadData) {
                    if (checkPermissions(2)) {
                        new ScanFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    }
                }
            }
        };

        saveDataLayout.setOnClickListener(buttonListener);
        saveDataImageView.setOnClickListener(buttonListener);

        downloadDataLayout.setOnClickListener(buttonListener);
        downloadDataImageView.setOnClickListener(buttonListener);
        progressLayout.setOnClickListener(buttonListener);

        showSettings();
        // After showSettings fills in the saved currency, so the cursor stands at its end.
        currencyEditText.setSelection(currencyEditText.getText().length());
    }

    /**
     * Returns true only when every entry in permissions is already granted. Otherwise it requests
     * just the missing ones and returns false, and the grant answer arrives later in
     * onRequestPermissionsResult under the same requestCode.
     */
    public boolean checkPermissions(int requestCode) {
        List<String> permissionsList = new ArrayList<>();
        for (String s : permissions) {
            if (ContextCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(s);
            }
        }
        if (!permissionsList.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissionsList.toArray(new String[permissionsList.size()]),
                    requestCode);

            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        openDialog(DialogType.NONE);

        settings.save(
                currencyEditText.getText().toString(),
                showDateSwitch.isChecked(),
                showItemNumberSwitch.isChecked(),
                showPriceSwitch.isChecked(),
                showLongNamesSwitch.isChecked(),
                addItemsToUpSwitch.isChecked(),
                crossedOutMoveToDownSwitch.isChecked(),
                recoveredMoveToUpSwitch.isChecked(),
                notCountCrossedOutPriceSwitch.isChecked()
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && allGranted(grantResults)) {
                    new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                } else {
                    openDialog(DialogType.ENABLE_PERMISSIONS);
                }
                return;
            }
            case 2: {
                if (grantResults.length > 0 && allGranted(grantResults)) {
                    new ScanFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                } else {
                    openDialog(DialogType.ENABLE_PERMISSIONS);
                }
                return;
            }
        }
    }
}
