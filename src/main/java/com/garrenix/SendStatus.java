/*
 * Lets the user type a status, pick a category in a spinner and send both to a server, optionally
 * also saving the text to the local favourites database. The send button checks the category and
 * the length, shows a progress dialog and runs SaveStatus, and addFVR if checked, on a background
 * thread. That thread builds the result text in st2 and posts an empty message to handler, which
 * on the main thread closes the progress dialog and shows st2 in an alert whose OK finishes the
 * activity. The server table name is chosen from the device language in onCreate, and catpos, kept
 * current by the spinner, is shared by the check, the request and the favourite entry.
 */
package com.garrenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.garrenix.util.LocaleHelper;
import com.garrenix.util.XMLParserPost;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SendStatus extends Activity {
    private static final String DB_MY = "mystatuses";
    static final String KEY_STATUS = "status";
    /**
     * Created anew for each send inside the click handler on the main thread, so handleMessage
     * runs on that thread.
     */
    Handler handler;

    CheckBox chkfvr;
    /**
     * Shown when a send starts; the handler dismisses it and sets it to null.
     */
    ProgressDialog pdialog;
    // XML
    private static final String URL = "https://statuses.example/cgi-bin/apps/sendstatus.cgi";
    // XML node keys
    static final String KEY_RESULT = "result";
    static final String KEY_ANS = "answer";

    /**
     * st1 holds the SaveStatus result and st2 the message the worker thread builds and the handler
     * shows after the message arrives.
     */
    String status, st1, st2 = "";
    /**
     * Spinner position; it starts at 0, which the send check rejects.
     */
    private int catpos;
    private String table;

    private static final String TABLE_MY = "mystatuses";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendst);
        // Back
        ImageView imageView = (ImageView) findViewById(R.id.back);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        chkfvr = (CheckBox) findViewById(R.id.chkfvr);

        /*****************************************/
        // Load tables
        String lang = Locale.getDefault().getLanguage();
        // The language code picks the server table: "de" gives "statuses_de", "en" gives
        // "statuses_eng", any other language gives "statuses".
        if ("en".equals(lang)) {
            table = "statuses_eng";
        } else if ("es".equals(lang)) {
            table = "statuses_es";
        } else if ("de".equals(lang)) {
            table = "statuses_de";
        } else if ("fr".equals(lang)) {
            table = "statuses_fr";
        } else if ("it".equals(lang)) {
            table = "statuses_it";
        } else if ("pt".equals(lang)) {
            table = "statuses_pt";
        } else {
            table = "statuses";
        }
        // SPINNER
        Spinner catspin = (Spinner) findViewById(R.id.catspin);
        ArrayAdapter<CharSequence> adapterSpin = ArrayAdapter.createFromResource(this,
                R.array.sendMenu, android.R.layout.simple_spinner_item);
        adapterSpin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        catspin.setAdapter(adapterSpin);
        catspin.setSelection(catpos);
        catspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Position 0 is stored too, and the send check refuses it.
                catpos = position;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // BUTTONS
        Button backmain = (Button) findViewById(R.id.backlist);

        // **  STATUS  **
        final EditText etStatus = (EditText) findViewById(R.id.statusSend);
        etStatus.setText(status);

        Button btn = (Button) findViewById(R.id.myButton);
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etStatus.getWindowToken(), 0);
        btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                // Клавиатуру убираем
                imm.hideSoftInputFromWindow(etStatus.getWindowToken(), 0);
                // This local text shadows the status field and is the one the worker thread sends
                // and saves.
                String status = etStatus.getText().toString();
                // Category is checked before length: text "a" with category 2 gets the mystatus5
                // toast, any text with category 0 gets sendstatus4.
                if (catpos < 1) {
                    Toast toast = Toast.makeText(v.getContext(), R.string.sendstatus4,
                            Toast.LENGTH_SHORT);
                    toast.show();
                } else if (status.length() < 2) {
                    Toast toast = Toast.makeText(v.getContext(), R.string.mystatus5, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    pdialog = ProgressDialog.show(v.getContext(), "", getString(R.string.making));
                    // ***
                    handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // Any exception from dismissing is ignored so the alert is still
                            // shown.
                            try {
                                pdialog.dismiss();
                                pdialog = null;
                            } catch (Exception e) {
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                            builder.setMessage(st2)
                                    .setCancelable(true)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int id) {
                                                    dialog.cancel();
                                                    finish();
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.setTitle(R.string.mystatus2);
                            alert.show();
                        }
                    };
                    // ***
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // If anything below throws, the exception is logged and the
                                // handler is still notified, so the alert shows whatever st2 holds
                                // then.
                                st2 = "";
                                st1 = SaveStatus(table, catpos, status);
                                // A null result means success and is shown as the sendstatus3
                                // text; otherwise the error text follows the label.
                                if (st1 == null) {
                                    st2 = getString(R.string.sendstatus) + ": " + getString(R.string.sendstatus3) + "\n";
                                } else {
                                    st2 = getString(R.string.sendstatus) + ": " + st1 + "\n";
                                }
                                // The favourite is saved whatever the server answered; the
                                // checkbox state is read on this worker thread.
                                if (chkfvr.isChecked()) {
                                    addFVR(DB_MY, TABLE_MY, status);
                                    st2 = st2 + getString(R.string.fvr) + ": " + getString(R.string.send_fvr);
                                }
                            }
                            catch (Exception e) {
                                Log.e("tag", String.valueOf(e.getMessage()));
                            }
                            // Sent outside the try so the progress dialog closes and the alert
                            // appears on every path.
                            handler.sendEmptyMessage(0);
                        }
                    }.start();
                }
            }
        });
        backmain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returns to Main and finishes this activity.
                showActivity(Main.class);
                finish();
            }
        });
    }

    // + + + + + + Показать Activity + + + + + +
    private void showActivity(Class<?> activity) {
        startActivity(new Intent(this, activity));
    }

    // Отправка статуса на сервер; null при успехе, иначе текст ошибки
    private String SaveStatus(String tableName, int catid, String status) {
        // Проверяем коннект !!!
        if (Main.isOnline(this)) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("table", tableName));
            // The category sent is the field catpos; the only shown call passes that same value as
            // catid.
            params.add(new BasicNameValuePair("cat", Integer.toString(catpos)));
            params.add(new BasicNameValuePair("status", status));
            // getting XML from URL
            XMLParserPost parser = new XMLParserPost();
            String xml = parser.getXmlFromUrlPost(URL, params);
            // XML Document
            Document doc = parser.getDomElement(xml);
            // The result is read from the first answer element only. A reply that is not XML
            // (or "non", no reply) has none, and counts as an error.
            NodeList nl = doc == null ? null : doc.getElementsByTagName(KEY_ANS);
            Element e = nl == null ? null : (Element) nl.item(0);
            String answer = parser.getValue(e, KEY_RESULT);
            // Only an exact "OK" counts as success; any other answer, null included, yields
            // send_error.
            if ("OK".equals(answer)) {
                st1 = null;      // No error
            } else {
                st1 = this.getString(R.string.send_error);
            }
        } else {
            // Without a connection no request is made and the no-internet text is returned.
            st1 = this.getString(R.string.send_noinet);
        }
        // The result is written to the st1 field as well as returned; the caller assigns the same
        // value.
        return st1;
    }

    /**
     * Добавление в избранное
     * **/
    public void addFVR(String db, String table, String fvr_status) {
        // Opens the database by name, adds the text filed under the current catpos, then closes
        // the helper.
        ExternalDbOpenHelper dbHelper = new ExternalDbOpenHelper(this, db);
        SQLiteDatabase database = dbHelper.openDataBase();
        ExternalDbOpenHelper.addFVR(this, database, fvr_status, catpos);
        dbHelper.close();
    }

}
