/*
 * Imports a zip archive picked by the user into the app's external files directory and then opens
 * the unpacked mystatuses file through UpdateZipDb. onCreate shows a confirmation dialog, and its
 * Yes button opens the system document picker for zip files. The picker's answer arrives in
 * onActivityResult, which copies the chosen document to a fixed file name, unzips it in place and
 * deletes the copy. Only when both the copy and the unzip report success does restoreDataBase run.
 * It checks off the UI thread that myStatuses/mystatuses exists, opens and closes it, then shows a
 * result toast and finishes the activity.
 */
package com.garrenix.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Window;
import android.widget.Toast;

import com.garrenix.R;
import com.garrenix.UpdateZipDb;
import com.garrenix.util.LocaleHelper;

import java.io.File;

@SuppressWarnings("Convert2Lambda")
public class RestoreFilesSD extends Activity {

    public static final String TAG = null;
    /**
     * Request code for the document picker; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int PICK_ZIP_FILE = 2;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context goes through LocaleHelper.onAttach before the activity uses it, so
        // every getString call here reads from the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.making_bar);
        // The confirmation dialog appears as soon as the screen is created; nothing else happens
        // until the user answers it.
        RestoreStats();
    }

    private void RestoreStats() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Because the dialog is not cancelable, the back key cannot dismiss it. The user must pick
        // Yes, which opens the picker, or Cancel, which closes the activity.
        builder.setMessage(getString(R.string.restorefvr)+" (SD-card)?")
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No starting location is passed to the picker; its result comes back
                        // through onActivityResult.
                        openFile(null);
                    }})
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }});


        AlertDialog alert = builder.create();
        alert.setTitle(R.string.restoreDb);

        alert.show();
    }

    private void openFile(Uri pickerInitialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The picker only offers documents whose MIME type is application/zip.
        intent.setType("application/zip");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        startActivityForResult(intent, PICK_ZIP_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent resultData) {

        // Other request codes are ignored here; a cancelled or empty pick closes the screen.
        if (requestCode == PICK_ZIP_FILE && resultCode == Activity.RESULT_OK) {
            // The document selected by the user won't be returned in the intent.
            // Instead, a URI to that document will be contained in the return intent
            // provided to this method as a parameter.
            boolean isimport = false;
            if (resultData != null) {
                Uri uri = resultData.getData();
                File path = getExternalFilesDir(null);
                // The copy always goes to the same name, mystatuses.zip, in the app's external
                // files directory; the unzip call below must name the same file in the same
                // directory.
                String fileName = path.getAbsolutePath() + File.separator + "mystatuses.zip";
                isimport = UpdateZipDb.copyfile(this, uri, fileName);
                if (isimport) {
                    // isimport is reassigned, so a failed unzip takes the error branch even though
                    // the copy worked.
                    isimport = UpdateZipDb.unzip(getExternalFilesDir(null).getAbsolutePath(), "mystatuses.zip");
                    // The copied archive is removed once the copy succeeded, whether or not the
                    // unzip worked, so it never lingers between runs.
                    File zipFile = new File(fileName);
                    if (zipFile.exists()) {
                        // noinspection ResultOfMethodCallIgnored
                        zipFile.delete();
                    }
                }
                if (isimport) {
                    new restoreDataBase().execute();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.backup_error)+" (SD-card)", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else finish();
        } else if (requestCode == PICK_ZIP_FILE) {
            finish();
        }
    }

    /**
     * Runs the final check off the UI thread; doInBackground sets success and onPostExecute reads
     * it, since AsyncTask runs the two in that order.
     */
    public class restoreDataBase extends AsyncTask<Integer, Void, Void> {
        private boolean success;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Integer... unused) {

            // This is where the unzip step must have placed the file: the archive has to contain
            // myStatuses/mystatuses for the restore to count as a success.
            String path = getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/myStatuses/";
            String dbName = "mystatuses";

            File dbFilePath = new File(path + dbName);

            success = dbFilePath.exists();

            if (success) {
                // The file is opened through UpdateZipDb with the name mystatuses and version 2,
                // then closed at once.
                UpdateZipDb db_old = new UpdateZipDb(getApplicationContext(), dbName, 2);
                db_old.openDataBase();
                db_old.close();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            if (success) {
                Toast.makeText(getApplicationContext(), R.string.restore_success, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.backup_error, Toast.LENGTH_LONG).show();
            }
            // The activity finishes on success and on failure alike, after the toast has been
            // queued.
            finish();
        }

    }
}
