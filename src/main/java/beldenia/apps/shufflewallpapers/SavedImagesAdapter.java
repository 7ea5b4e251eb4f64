/*
 * Shows the stored wallpapers as a grid of square thumbnails, each with a remove control. Binding
 * a position loads that item's cached file, and if it is missing, copies it from the original path
 * or falls back to that path. Picasso then sizes the image to a square tile. Tapping a thumbnail
 * opens Random_Wallpaper with the original path held in the view's tag. The remove control asks
 * for confirmation, then calls WallpaperShuffler.removeWallpaper and drops the row. The owning
 * screen sets recyclerView and replaces wallpapers once its load finishes.
 */
package beldenia.apps.shufflewallpapers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropSquareTransformation;

import beldenia.apps.mylibrary.MiscUtils;

public final class SavedImagesAdapter extends RecyclerView.Adapter {

    Context context;
    ArrayList<CachedWallpaper> wallpapers;
    CachedWallpaper currentItem = null;
    /**
     * Both start at -1, are filled on the first bind, and are reused by every later bind.
     */
    int screenWidth = -1, imageWidth = -1;
    /**
     * Set by the owning screen; while it is null, a thumbnail tap skips clearing the recycled view
     * pool.
     */
    RecyclerView recyclerView = null;

    SavedImagesAdapter(ArrayList<CachedWallpaper> wallpapers) {
        this.wallpapers = wallpapers;
    }

    @Override
    public final RecyclerView.ViewHolder
    onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view_saved_files, parent, false);
        return new ImageViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ImageViewHolder viewHolder = (ImageViewHolder) holder;
        context = viewHolder.image.getContext();

        // Index 1 of the getScreenSize result is used as the screen width here.
        if (screenWidth == -1)
            screenWidth = MiscUtils.getScreenSize(context,true)[1];

        // imageWidth ends up holding how many 200dp tiles fit across the screen, and it is
        // computed once. For example, with a width of 1080 px and 200dp converting to 600 px, it
        // becomes 1080 / 600 = 1.
        if (imageWidth == -1) {
            imageWidth = MiscUtils.dpToPx(context,200);
            imageWidth = screenWidth / imageWidth;
        }

        currentItem = wallpapers.get(position);


        // A null entry gets no tag, listeners or image, so the holder keeps whatever it was last
        // bound to.
        if (currentItem == null)
        {
            Log.i("MST_SW_Adap_Saved_Image", "Testing: local object is null");
            return;

        }

        // The click listener reads the path back from this tag at tap time rather than from
        // currentItem, which every later bind overwrites.
        viewHolder.image.setTag(currentItem.mOriginalUri);

        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v)
            {
                // Clearing the pool means later scrolling creates new holders instead of reusing
                // pooled ones.
                if (recyclerView != null)
                    recyclerView.getRecycledViewPool().clear();

                Intent viewFullImage = new Intent(context, Random_Wallpaper.class);
                viewFullImage.putExtra("IMG",v.getTag().toString());
                viewFullImage.putExtra("type","String_option_view_full_image");
                context.startActivity(viewFullImage);
            }
        });

        viewHolder.removeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(final View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("Remove Wallpaper?");
                builder.setMessage("Do you really want to remove this wallpaper from shuffling?" + String.valueOf(position) + wallpapers.get(position).mCacheUri);

                builder.setCancelable(true);

                // The index and item come from the position passed to this bind; they are not
                // recomputed when the dialog is confirmed.
                final int index = position;

                final CachedWallpaper item = wallpapers.get(index);

                final SavedImagesAdapter adapter = SavedImagesAdapter.this;

                builder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // WallpaperShuffler removes the stored wallpaper first, and only
                                // afterwards is the local list shortened at the captured index.
                                WallpaperShuffler.removeWallpaper(context, item);

                                wallpapers.remove(index);

                                // notify the adapter's observers of the removal and the change
                                adapter.notifyItemRemoved(index);
                                adapter.notifyDataSetChanged();

                                dialog.cancel();
                            }
                        });

                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();

                alert.show();
            }
        });

        // The cache path is preferred. If it is missing, copyFile is tried, and if the cache file
        // still does not exist the original path is used. imageFile therefore always ends as one
        // of those two paths.
        File imageFile = new File(currentItem.mCacheUri);

        if (!imageFile.exists()) {
            WallpaperShuffler.copyFile(currentItem.mOriginalUri,currentItem.mCacheUri);

            imageFile = new File(currentItem.mCacheUri);

            if (!imageFile.exists()) {
                imageFile = new File(currentItem.mOriginalUri);
            }
        }

        ImageView imageView = viewHolder.image;

        String fileName = imageFile.getAbsolutePath();

        // Dividing the width by the tile count gives the tile side in pixels. For example, 1080 px
        // with 1 tile gives 1080, and 1440 px with 2 tiles gives 720.
        int imageSize = screenWidth / imageWidth;

        Log.i("MST_SW_Adap_Saved_Image", "Loading image: " + String.valueOf(fileName));

        // An empty path clears the image instead of leaving a recycled thumbnail in place.
        if (!TextUtils.isEmpty(fileName)) {
            RequestCreator creator = Picasso.get().load(new File(fileName));

            // center crop
            creator.centerCrop();

            // The request is center-cropped to imageSize square. onlyScaleDown leaves smaller
            // images at their own size instead of enlarging them. CropSquareTransformation then
            // keeps the result square.
            RequestCreator resized = creator.resize(imageSize, imageSize);

            // only scale down
            resized.onlyScaleDown();

            // add the transformation
            Transformation transformation = new CropSquareTransformation();
            resized.transform(transformation);

            // With a null callback, load success or failure is not reported back here.
            resized.into(imageView, null);
        }
        else
            imageView.setImageDrawable(null);
    }

    @Override
    public final int getItemCount() {
        return wallpapers.size();
    }

    public static final class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView removeButton;

        ImageViewHolder(View itemView) {
            super(itemView);

            this.image = itemView.findViewById(R.id.CV_Image);
            this.removeButton = itemView.findViewById(R.id.CV_Remove_Image);
        }
    }
}
