/*
 * Shows a list of image URIs as swipeable full-screen pages, one page per URI. Each image is
 * decoded when its page is created, and each page has a close button that finishes the hosting
 * activity. The constructor stores the caller's list itself rather than a copy. getCount reads
 * that list's current size, and remove changes it directly.
 */
package com.garrenix.effphoto.imageslider;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garrenix.R;

import java.io.IOException;
import java.util.List;

public class FullScreenImageAdapter extends PagerAdapter {

	private Activity _activity;
	private List<Uri> _imageUris;
    private LayoutInflater inflater;

	public FullScreenImageAdapter(Activity activity,
                                  List<Uri> imageUris) {
		this._activity = activity;
		this._imageUris = imageUris;
	}

	@Override
	public int getCount() {
		return this._imageUris.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated page view itself as the page key, so identity
		// comparison matches a view to its page; the cast assumes the layout root is a
		// RelativeLayout.
		return view == ((RelativeLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) _activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container,
				false);

		TouchImageView imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);
		Button btnClose = (Button) viewLayout.findViewById(R.id.btnClose);

        Bitmap bitmap = null;
        try {
            // ImageDecoder is used on API 28 and later, and MediaStore's getBitmap on older
            // releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(_activity.getContentResolver(), _imageUris.get(position)));
            } else {
                bitmap = MediaStore.Images.Media.getBitmap(_activity.getContentResolver(), _imageUris.get(position));
            }
        } catch (IOException e) {
            // On a decode failure the bitmap stays null, and that null is passed to the image view
            // below.
            e.printStackTrace();
        }

		imgDisplay.setImageBitmap(bitmap);

		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_activity.finish();
			}
		});
		
		((ViewPager) container).addView(viewLayout);

		return viewLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);

	}

    /**
     * Edits the shared list in place; the position must be within range, or List.remove throws
     * IndexOutOfBoundsException.
     */
    public void remove(int position){
        _imageUris.remove(position);

    }

}
