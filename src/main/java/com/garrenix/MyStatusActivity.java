package com.garrenix;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.garrenix.effphoto.PhotoStatus;
import com.garrenix.facebook.FacebookActivity;
import com.garrenix.moimir.MMActivity;
import com.garrenix.odnoklassniki.OKActivity;
import com.garrenix.twitter.TwitterActivity;
import com.garrenix.util.LocaleHelper;
import com.garrenix.vkontakte.VkontakteActivity;

/**
 * Edit and send: the text of the "status" extra can be edited here and sent on to a network
 * screen, the picture editor, the clipboard or a share chooser. "act" 1 marks a start from the
 * notification or the widget, so Back opens Main. "img_path" is a picture (Uri) shown here and
 * shared with the text.
 */
public class MyStatusActivity extends Activity implements View.OnClickListener {
    static final String KEY_STATUS = "status";
    static final String KEY_ACT = "act";
    static final String KEY_PATH = "img_path";

    private EditText etStatus;
    private Uri imgUri;
    private int act;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mystatus);
        act = getIntent().getIntExtra(KEY_ACT, 0);
        imgUri = getIntent().getParcelableExtra(KEY_PATH);
        etStatus = (EditText) findViewById(R.id.statusSend);
        etStatus.setText(getIntent().getStringExtra(KEY_STATUS));
        ImageView picture = (ImageView) findViewById(R.id.picture);
        if (imgUri != null) picture.setImageURI(imgUri);
        else picture.setVisibility(View.GONE);

        // The network buttons follow the networks checked in the settings, as History's menu does.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int[] nets = {R.id.btVK, R.id.btOK, R.id.btMM, R.id.btFB, R.id.btTW};
        String[] keys = {"vk", "ok", "mm", "fb", "tw"};
        for (int i = 0; i < nets.length; i++) {
            findViewById(nets[i]).setVisibility(prefs.getBoolean(keys[i], true) ? View.VISIBLE : View.GONE);
            findViewById(nets[i]).setOnClickListener(this);
        }
        for (int id : new int[]{R.id.back, R.id.btPhoto, R.id.btAuth, R.id.btHistory, R.id.btCopy, R.id.btShare}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        String status = etStatus.getText().toString();
        if (id == R.id.back) {
            onBackPressed();
        } else if (id == R.id.btAuth) {
            // Sign-in comes back here on Back with the text, as a new screen.
            showActivity(AuthActivity.class, status);
            finish();
        } else if (id == R.id.btHistory) {
            startActivity(new Intent(this, History.class));
        } else if (status.length() < 2) {
            toast(getString(R.string.mystatus5));
        } else if (id == R.id.btPhoto) {
            showActivity(PhotoStatus.class, status);
        } else if (id == R.id.btCopy) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("simple text", status));
            toast(getString(R.string.send_copy));
        } else if (id == R.id.btShare) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, status);
            if (imgUri != null) {
                sendIntent.setType("image/*");
                sendIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.send_share2)));
        } else if (!Main.isOnline(this)) {
            toast(getString(R.string.send_noinet));
        } else {
            // The network screens come back here through their edit button, as a new screen.
            Class<?> net = id == R.id.btVK ? VkontakteActivity.class : id == R.id.btOK ? OKActivity.class
                    : id == R.id.btMM ? MMActivity.class : id == R.id.btFB ? FacebookActivity.class
                    : TwitterActivity.class;
            showActivity(net, status);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Started from the notification or the widget: Back leads into the app.
        if (act == 1) startActivity(new Intent(this, Main.class));
        finish();
    }

    private void showActivity(Class<?> cls, String status) {
        Intent intent = new Intent(this, cls);
        intent.putExtra(KEY_STATUS, status);
        startActivity(intent);
    }

    private void toast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
