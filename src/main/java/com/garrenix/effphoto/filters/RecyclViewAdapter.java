/*
 * Shows a list of drawable thumbnails and reports clicks on them. The type code given to the
 * constructor picks the list: 100 selects the four background icons, and any other value selects
 * the twelve sticker images. Binding and clicking both look up the drawable in the same array by
 * position, so the listener receives the id the row shows, together with the type code.
 */
package com.garrenix.effphoto.filters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrenix.R;

public class RecyclViewAdapter extends RecyclerView.Adapter<RecyclViewAdapter.ViewHolder> {
    private RecyclListener mRecyclListener;
    private final int mType;
    /**
     * Used only when the type is 100; the array order is the row order.
     */
    private final int[] backgroundIds={R.drawable.images, R.drawable.history, R.drawable.fill, R.drawable.colors};

    private final int[] stickerIds = {R.drawable.sm0s, R.drawable.sm1s, R.drawable.sm2s, R.drawable.sm3s, R.drawable.sm4s, R.drawable.sm5s, R.drawable.sm6s, R.drawable.sm7s, R.drawable.sm8s, R.drawable.sm9s, R.drawable.sm10s, R.drawable.sm11s};

    public RecyclViewAdapter(RecyclListener listener,int type) {
        mRecyclListener = listener;
        mType = type;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_filter_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclViewAdapter.ViewHolder holder, int position) {
                // The position is always below the chosen array's length, because getItemCount
                // returns that length.
                int d = mType == 100 ? backgroundIds[position] : stickerIds[position];
                holder.mImageStickerView.setImageResource(d);
                holder.mTxtStickerName.setText(" ");
    }

    @Override
    public int getItemCount() {
        // This must pick the same array as binding, or a position would run past the end of the
        // shorter array.
        return mType == 100 ?backgroundIds.length : stickerIds.length;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView mImageStickerView;
        TextView mTxtStickerName;

        ViewHolder(View itemView) {
            super(itemView);
            mImageStickerView = itemView.findViewById(R.id.imgFilterView);
            mTxtStickerName = itemView.findViewById(R.id.txtFilterName);
            // Hidden for every row, so only the image shows.
            mTxtStickerName.setVisibility(View.GONE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's current layout position indexes the same array that binding used.
                    int d = mType == 100 ? backgroundIds[getLayoutPosition()] : stickerIds[getLayoutPosition()];
                    mRecyclListener.onRecyclSelected(d,mType);
                }
            });
        }
    }
}
