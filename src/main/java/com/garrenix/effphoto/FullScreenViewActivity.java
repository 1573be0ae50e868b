/*
 * Shows the images returned by Utils.getUriImgs one per page in a ViewPager. It starts at the page
 * given by the "position" extra, under a header whose title and icon are chosen by the "mId"
 * extra. Buttons move to the next, previous or a random page, share the current image, or open
 * MyStatusActivity with it. A context menu offers send and delete. Every handler reads the current
 * page from viewPager and uses it as an index into imageUris, so the pager and the list must stay
 * aligned. After a delete the activity finishes and starts a fresh copy of itself, which reloads
 * the list from storage.
 */
package com.garrenix.effphoto;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.garrenix.MyStatusActivity;
import com.garrenix.R;
import com.garrenix.effphoto.imageslider.FullScreenImageAdapter;
import com.garrenix.util.LocaleHelper;
import com.garrenix.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

@SuppressWarnings("Convert2Lambda")
public class FullScreenViewActivity extends FragmentActivity {

    /**
     * Item id for the send entry, matched in onContextItemSelected; PhotoStatusView uses the same
     * value.
     */
    public static final int IDM_SEND = 204;
    public static final int IDM_DEL = 214;
    /**
     * Intent extra keys read by the activity started in showSendActivity. KEY_STATUS is sent as an
     * empty string, and KEY_PATH carries the current image's Uri.
     */
    static final String KEY_STATUS = "status";
    static final String KEY_PATH = "img_path";
    /**
     * Index into the senderMenu and sender_icons resource arrays for the header. It is passed on
     * unchanged when the screen restarts itself after a delete.
     */
    private int mId;
    private FullScreenImageAdapter adapter;
    private ViewPager viewPager;
    private String lang;
    /**
     * Replaced in onCreate by the list from Utils.getUriImgs; page positions index into it.
     */
    private List<Uri> imageUris = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onephotostatus);

        ImageView exit = findViewById(R.id.back);
        exit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        lang = Locale.getDefault().getLanguage();
        String title;

        Bundle mBundle = getIntent().getExtras();
        // The starting intent must carry extras, since getExtras is dereferenced directly. If mId
        // is absent, Bundle.getInt yields 0.
        mId = mBundle.getInt("mId");
        // getStringFromArray gives "" instead of throwing when mId is past the end of senderMenu.
        title = getStringFromArray(R.array.senderMenu, mId);

        TypedArray icons = getResources().obtainTypedArray(R.array.sender_icons);
        ImageView iv = findViewById(R.id.option_icon1);
        TextView tt = findViewById(R.id.hello);
        iv.setImageResource(icons.getResourceId(mId, -1));
        // The TypedArray is recycled right after its single read; it must not be used after this.
        icons.recycle();
        tt.setText(title);
        tt = findViewById(R.id.count);
        // This screen hides the count view.
        tt.setVisibility(View.GONE);

        viewPager = (ViewPager) findViewById(R.id.pager);
        Intent i = getIntent();
        // A missing position extra opens the first page.
        int position = i.getIntExtra("position", 0);

        // PhotoStatusView also builds its grid from Utils.getUriImgs, which is why a grid position
        // can be used directly as a page index here.
        imageUris =  Utils.getUriImgs(getApplicationContext());

        adapter = new FullScreenImageAdapter(FullScreenViewActivity.this, imageUris);

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);

        ImageView editMenu = findViewById(R.id.edit_menu);
        ImageView imgStatus = findViewById(R.id.img_status);
        ImageView contextMenu = findViewById(R.id.context_menu);
        // The context menu is attached to the menu icon rather than the pager. The click listener
        // below opens it on a plain tap as well as on a long press.
        registerForContextMenu(contextMenu);

        editMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSendActivity(MyStatusActivity.class);
            }
        });
        imgStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                // The page is read when the button is clicked, so the image shared is the one on
                // screen at that moment.
                int position = viewPager.getCurrentItem();
                share.putExtra(Intent.EXTRA_STREAM, imageUris.get(position));
                startActivity(Intent.createChooser(share, getResources().getText(R.string.send_share2)));

            }
        });

        contextMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContextMenu(v);
            }
        });

        ImageView nextBtn=findViewById(R.id.next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Advances one page but stops at the last. With 5 images, maxpos is 4, so pressing
                // next on page 4 keeps it at 4.
                int position = viewPager.getCurrentItem();
                int maxpos = imageUris.size()-1;
                if (position!=maxpos) {
                    position++;
                } else {
                    position = maxpos;
                }
                viewPager.setCurrentItem(position);
            }
        });

        ImageView prevBtn=findViewById(R.id.prev);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int position = viewPager.getCurrentItem();

                // Steps back one page and stays at 0 on the first page.
                if (position==0) {
                    position = 0;
                } else {
                    position--;
                }
                viewPager.setCurrentItem(position);
            }
        });

        ImageView randomBtn = findViewById(R.id.random);
        randomBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int position = viewPager.getCurrentItem();
                // nextInt(size) returns 0 to size-1; with 5 images that is 0 to 4, and it may pick
                // the page already shown.
                int maxpos = imageUris.size();
                Random r = new Random();
                position = r.nextInt(maxpos);
                viewPager.setCurrentItem(position);
            }
        });
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(0, IDM_SEND, 0, R.string.menu_send);
        menu.add(0, IDM_DEL, 0, R.string.menu_del);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The current page is resolved before the switch, so send and delete both act on the
        // visible image.
        int position = viewPager.getCurrentItem();
        Uri imgUri=imageUris.get(position);
        String fileName;
        switch (item.getItemId()) {
            case IDM_SEND:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, imgUri);
                startActivity(Intent.createChooser(share, getResources().getText(R.string.send_share2)));
                break;
            case IDM_DEL:
                if (imgUri != null) {
                    // The file is found for deletion by its display name, which is looked up from
                    // the Uri.
                    fileName = Utils.getNameFromURI(this, imgUri);
                    Utils.deleteFileUsingDisplayName(this, fileName);
                }
                adapter.remove(position);
                adapter.notifyDataSetChanged();
                // The screen reopens one page before the deleted one, clamped at 0. Deleting page
                // 3 reopens at page 2, and deleting page 0 reopens at page 0.
                int newpos = position - 1;
                if (newpos < 0) {
                    newpos = 0;
                }
                int intcount = imageUris.size();
                // The adapter already removed the image from this list; with none left, the screen just closes.
                if (intcount <= 0) {
                    finish();
                } else {
                    // This instance finishes and a new one starts with the same mId at newpos. The
                    // new instance reloads the list from storage, so it no longer contains the
                    // deleted image.
                    finish();
                    showOneStatus(mId, newpos);
                }
                break;
            default:
                super.onContextItemSelected(item);
                break;
        }
        // Every item, including ones passed to the superclass, is reported as handled.
        return true;
    }
    private void showSendActivity(Class cls) {
        int position = viewPager.getCurrentItem();
        Uri imgUri=imageUris.get(position);
        Intent intent = new Intent(this, cls);
        intent.putExtra(KEY_STATUS, "");
        intent.putExtra(KEY_PATH, imgUri);
        startActivity(intent);
    }
    /**
     * Carries mId and position in the same extras that onCreate reads.
     */
    private void showOneStatus(int mId, int position) {
        Bundle b = new Bundle();
        b.putInt("mId", mId);
        b.putInt("position", position);
        Intent i = new Intent(this, FullScreenViewActivity.class);
        i.putExtras(b);
        startActivityForResult(i, 1);
    }
    /**
     * Returns "" when the array is missing or index is out of range.
     */
    private String getStringFromArray(int arrayId, int index) {
        String r;
        try {
            r = getResources().getStringArray(arrayId)[index];

        } catch (Exception e) {

            r = "";
        }
        return r;
    }
}
