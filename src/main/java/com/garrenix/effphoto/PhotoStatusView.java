/*
 * Shows image thumbnails from Utils.getUriImgs in a GridView. The number of columns and the square
 * cell size are derived from the screen width in onCreate. Each onResume runs AsyncTaskLoadFiles,
 * which clears the adapter and refills it one Uri at a time on the UI thread. Each cell decodes
 * its own down-sampled bitmap in a separate AsyncTask and drops the result if the view has since
 * been reused. Tapping a cell opens FullScreenViewActivity at that position. A long press offers
 * send and delete, and the add button opens PhotoStatus in place of this screen.
 */
package com.garrenix.effphoto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.garrenix.R;
import com.garrenix.util.LocaleHelper;
import com.garrenix.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"deprecation", "Convert2Lambda"})
@SuppressLint({"SetTextI18n", "NonConstantResourceId"})
public class PhotoStatusView extends FragmentActivity {
    // Context menu item ids; they have the same values as in FullScreenViewActivity.
    public static final int IDM_SEND = 204;
    public static final int IDM_DEL = 214;

    GridView gridview;

    // Replaced with a new task on every onResume.
    AsyncTaskLoadFiles myAsyncTaskLoadFiles;
    ImageAdapter myImageAdapter;

    int col;

    // Placeholder sizes; onCreate replaces both with the computed square cell size before the
    // adapter ever draws.
    int IMAGE_WIDTH = 400;
    int IMAGE_HEIGHT = 240;

    int mId;
    int sId;
    // When true, the next context menu opens with no items and the flag is cleared.
    private boolean isShort;
    File jpgdialigFile;
    TextView jpgdialigText;
    ImageView jpgdialigImage;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photostatusview);

        ImageView exit = findViewById(R.id.back);
        exit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        String title;

        Bundle mBundle = getIntent().getExtras();
        // Kept so it can be passed on to FullScreenViewActivity together with the tapped position.
        mId = mBundle.getInt("mId");
        title =  getStringFromArray(R.array.senderMenu,mId);

        TypedArray icons = getResources().obtainTypedArray(R.array.sender_icons);
        ImageView iv = findViewById(R.id.option_icon1);
        TextView tt = findViewById(R.id.hello);
        iv.setImageResource(icons.getResourceId(mId,-1));
        icons.recycle();
        tt.setText(title);

        ImageButton addBtn = findViewById(R.id.add_pic);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent onePhotoIntent = new Intent(getApplicationContext(), PhotoStatus.class);
                startActivity(onePhotoIntent);
                // This grid closes when PhotoStatus opens.
                finish();
            }
        });


        // Raw screen width in pixels, used for both the column count and the cell size.
        float deviceScreenWidthPx = getApplicationContext().getResources().getDisplayMetrics().widthPixels;

        // Each 450 pixel band of width adds a column, up to 5. A 1080 pixel screen falls in the
        // 900 to 1350 band and gets 3 columns.
        if (deviceScreenWidthPx < 450) {
            col = 1;

        } else if (deviceScreenWidthPx >= 450 & deviceScreenWidthPx < 900) {
            col = 2;
        } else if (deviceScreenWidthPx >= 900 & deviceScreenWidthPx < 1350) {
            col = 3;

        } else if (deviceScreenWidthPx >= 1350 & deviceScreenWidthPx < 1800) {
            col = 4;
        } else if (deviceScreenWidthPx >= 1800) {
            col = 5;

        }
        // The cell is square: at 1080 pixels and 3 columns, both IMAGE_WIDTH and IMAGE_HEIGHT
        // become 360.
        IMAGE_WIDTH = (int) (deviceScreenWidthPx / col);
        IMAGE_HEIGHT = IMAGE_WIDTH;

        gridview = findViewById(R.id.gridview);

        myImageAdapter = new ImageAdapter(this);
        gridview.setAdapter(myImageAdapter);
        // The column is set 12 pixels narrower than the cell, so 348 in the 1080 pixel example.
        gridview.setColumnWidth(IMAGE_WIDTH-12);

        registerForContextMenu(gridview);
        gridview.setOnItemClickListener(myOnItemClickListener);
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // This pass consumes the flag, so only one menu is shown empty.
        if (isShort) {
            isShort = false;

        } else {
            menu.add(0, IDM_SEND, 0, R.string.menu_send);
            menu.add(0, IDM_DEL, 0, R.string.menu_del);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info carries the adapter position of the cell that was long-pressed.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Uri imgUri = (Uri) gridview.getItemAtPosition(info.position);
        // Only the send branch sets a toast text, so delete and unknown items show no toast.
        String toastText="";
        String fileName;
        switch (item.getItemId()) {
            case IDM_SEND:
                toastText=getString(R.string.send_share);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, imgUri);
                startActivity(Intent.createChooser(share, getResources().getText(R.string.send_share2)));
                break;
            case IDM_DEL:
                if (imgUri != null) {
                    fileName = Utils.getNameFromURI(this, imgUri);
                    Utils.deleteFileUsingDisplayName(this, fileName);
                }
                // The item is dropped from the grid without reloading; the next onResume rebuilds
                // the list from storage anyway.
                myImageAdapter.remove(info.position);
                myImageAdapter.notifyDataSetChanged();
                break;
            default:
                super.onContextItemSelected(item);
                break;
        }
        if (toastText!="") {
            Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();


        // A new task is needed each time because an AsyncTask can be executed only once. Reloading
        // on every resume also picks up deletions made in the full-screen view.
        myAsyncTaskLoadFiles = new AsyncTaskLoadFiles(myImageAdapter);
        myAsyncTaskLoadFiles.execute();

    }

    public class AsyncTaskLoadFiles extends
            AsyncTask<Void, Uri, Void> {

        ImageAdapter myTaskAdapter;
        /**
         * Counts the Uris handed to the adapter; zero triggers the empty-list toast.
         */
        int count = 0;

        public AsyncTaskLoadFiles(ImageAdapter adapter) {
            myTaskAdapter = adapter;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts, so the old list is gone
            // before any new item arrives.
            myTaskAdapter.clear();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<Uri> srcFiles = Utils.getUriImgs(getApplicationContext());
            if (srcFiles != null) {
                for (Uri srcFile : srcFiles) {
                    // publishProgress hands each Uri to onProgressUpdate on the UI thread, so
                    // itemList is only ever changed on that thread.
                    publishProgress(srcFile);
                    // Cancellation is checked after publishing, so the last Uri sent is not
                    // included in count.
                    if (isCancelled()) break;
                    count++;
                }
            }else{
                // A null list is treated like an empty one, which leads to the mystatus10 toast.
                count=0;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Uri... values) {
            // Items are only added here; the grid is refreshed once in onPostExecute.
            myTaskAdapter.add(values[0]);
            super.onProgressUpdate(values);
        }


        @Override
        protected void onPostExecute(Void result) {
            if (count == 0) {
                Toast.makeText(getApplicationContext(), R.string.mystatus10, Toast.LENGTH_LONG).show();
            }
            myTaskAdapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }

    }

    public class ImageAdapter extends BaseAdapter {

        ArrayList<Uri> itemList = new ArrayList<>();
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        void add(Uri path) {
            itemList.add(path);
        }

        void clear() {
            itemList.clear();
        }

        void remove(int index) {
            itemList.remove(index);
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position itself, since items have no other stable key.
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View viewIsReturned;
            ViewHolder viewHolder;
            // A new ImageView and holder are built only when no recycled view is offered. The
            // holder travels in the view's tag.
            if (convertView == null) {

                ImageView imageView = new ImageView(mContext);
                // The cell is drawn at 95 percent of the computed size using integer maths, so 360
                // becomes 342.
                imageView.setLayoutParams(new AbsListView.LayoutParams(IMAGE_WIDTH * 95 / 100, IMAGE_HEIGHT * 95 / 100));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(5, 5, 5, 5);
                viewIsReturned = imageView;

                viewHolder = new ViewHolder();
                viewHolder.image = imageView;

                viewIsReturned.setTag(viewHolder);

            } else {
                viewIsReturned = convertView;

                viewHolder = (ViewHolder) viewIsReturned.getTag();

                ImageView imageViewWhenHasView = (ImageView) viewIsReturned;
                // The old bitmap is cleared so a reused view does not show its previous image
                // while the new decode runs.
                imageViewWhenHasView.setImageBitmap(null);

            }
            // The holder remembers the position it shows now, so an older task for a recycled
            // view drops its bitmap.
            viewHolder.position = position;
            // Read on the UI thread: a resume clears and refills the list while tasks still wait.
            final Uri imageUri = itemList.get(position);

            // Decode the thumbnail off the UI thread and show it in the holder's view.
            new AsyncTask<ViewHolder, Void, Bitmap>() {

                ViewHolder holder;

                @Override
                protected Bitmap doInBackground(ViewHolder... params) {

                    Bitmap cacheBitmap = null;

                    try {
                        // The thumbnail is decoded at about the cell size. If an IOException
                        // occurs, it is printed and a null bitmap is returned, which leaves the
                        // cell empty.
                        cacheBitmap = decodeSampledBitmapFromUri(mContext, imageUri, IMAGE_WIDTH, IMAGE_HEIGHT);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The holder is taken from the execute argument and read again in
                    // onPostExecute.
                    holder = params[0];

                    return cacheBitmap;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);

                    // The bitmap is shown only if the holder still refers to this position;
                    // otherwise the view now shows another item.
                    if (holder.position == position) holder.image.setImageBitmap(result);

                }
            }.execute(viewHolder);

            return viewIsReturned;
        }

        class ViewHolder {

            int position;

            ImageView image;

        }

    }

    // Reads the image bounds first, then decodes at options.inSampleSize: with ImageDecoder on
    // API 28 and above and BitmapFactory below that. IOException propagates to the caller.
    private Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and does not allocate pixels.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(), uri);
            return ImageDecoder.decodeBitmap(source, new ImageDecoder.OnHeaderDecodedListener() {
                @Override
                public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source src) {
                    decoder.setTargetSampleSize(options.inSampleSize);
                }
            });
        }

        // The first stream was used up by the bounds pass, so a new one is opened for the actual
        // decode.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    // The factor is based on the shorter side. A 4000x3000 image with a 360x360 target gives
    // round(3000/360 = 8.33) = 8, and so does 3000x4000. An image no larger than the target in
    // either side keeps 1.
    public int calculateInSampleSize(

            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }
    // Any exception, such as an index past the end of the array, yields "" instead of failing.
    private String getStringFromArray(int arrayId, int index) {
        String r;
        try {
            r = getResources().getStringArray(arrayId)[index];

        } catch (Exception e) {

            r = "";
        }
        return r;
    }
    // The grid position is sent as the page index. FullScreenViewActivity reloads the same
    // Utils.getUriImgs list and relies on it having the same order.
    AdapterView.OnItemClickListener myOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v,
                                int position, long id) {

            Intent i = new Intent(getApplicationContext(), FullScreenViewActivity.class);
            i.putExtra("position",position);
            i.putExtra("mId",mId);
            startActivity(i);
        }

    };

}
