/*
 * Shows ImagePath entries in a RecyclerView, loading each value as a local file path or, when it
 * contains "https:", through Glide. Tapping a thumbnail opens a full-screen zoomable dialog whose
 * delete icon leads to a yes/no confirmation. Confirming removes the entry from the list, deletes
 * the local file if one exists, and removes the matching path row from the FirebaseImagePath
 * offline store. The adapter keeps the caller's list reference, so removals made here change that
 * same list.
 */
package versionx.parking.Adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.util.ArrayList;

import versionx.parking.GetterSetter.ImagePath;
import versionx.parking.OfflineDataBase.FirebaseImagePath;
import versionx.parking.R;
import versionx.parking.Util.Common;
import versionx.parking.Util.Global;
import versionx.parking.Util.TouchImageView;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

    ArrayList<ImagePath> imgList;
    Context context;
    ArrayList<Integer> pos;
    private String matSyncId;
    /**
     * Stays false when the two-argument constructor is used, so remote images then open without a
     * delete icon.
     */
    boolean isEdit;
    String matKey;
    SharedPreferences loginSp;


    public ImageAdapter(Context context, ArrayList<ImagePath> imgList) {
        this.imgList = imgList;
        this.context = context;
        pos = new ArrayList<>();
    }

    /**
     * Editing constructor; isEdit only decides the delete icon for https images, because local
     * images show it whenever Glide loads them.
     */
    public ImageAdapter(Context context, ArrayList<ImagePath> imgList, boolean isEdit , String matKey, String matSyncId) {
        this.imgList = imgList;
        this.context = context;
        pos = new ArrayList<>();
        this.isEdit = isEdit;
        this.matKey = matKey;
        this.matSyncId=matSyncId;
        loginSp= context.getSharedPreferences(Global.LOGIN_SP, Context.MODE_PRIVATE);
    }

    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_row, parent, false);
        ImageViewHolder viewHolder = new ImageViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ImageViewHolder holder, final int position) {

        // Local paths are decoded on the calling thread by Common.decodeSampledBitmapFromFile with
        // a 90 by 120 target, and any exception from decoding falls back to the default picture.
        if (!imgList.get(position).getVal().contains("https:")) {
            try {
                holder.in_image.setImageBitmap(Common.decodeSampledBitmapFromFile(imgList.get(position).getVal(), 90, 120));
            } catch (Exception e) {
                holder.in_image.setImageResource(R.drawable.default_user_picture);
            }
        } else {
            // Remote images load asynchronously, scaled to fit within 200 by 200, and Glide caches
            // the transformed result on disk so rebinding a row does not refetch it.
            Glide.with(context).load(imgList.get(position).getVal())
                    .fitCenter()
                    .override(200, 200)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(holder.in_image);
        }
    }

    private Context getContext(){
        return context;
    }

    @Override
    public int getItemCount() {
        return imgList.size();
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView in_image;

        ImageViewHolder(View itemView) {
            super(itemView);
            in_image = itemView.findViewById(R.id.in_image);

            in_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The position is read when the image is tapped, not when it was bound, so it
                    // follows rows that shifted after an earlier deletion.
                    zoomImg(imgList.get(getAdapterPosition()).getVal(), imgList.get(getAdapterPosition()).getKey(), getAdapterPosition(), matKey);
                }
            });
        }
    }
    /**
     * Opens the image full screen in a TouchImageView at up to 500 by 600; the delete icon is only
     * made visible inside Glide's success callback, so it changes once the bitmap arrives.
     */
    private void zoomImg(final String url, final String imgKey, final int position, String matKey) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_img);

        dialog.setCancelable(true);
        final TouchImageView iv_idProof = (TouchImageView) dialog.findViewById(R.id.iv_dialog_idProof);
        final ImageView deleteImg = (ImageView)dialog.findViewById(R.id.deleteImg);

        // Local paths also go through Glide here, and on success the delete icon is shown whatever
        // isEdit is.
        if (!url.contains("https:")) {
            try {
                Glide.with(context)
                        .load(url)
                        .asBitmap()
                        .fitCenter()
                        .override(500, 600)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                iv_idProof.setImageBitmap(resource);
                                deleteImg.setVisibility(View.VISIBLE);
                            }
                        });
            } catch (Exception e) {
                deleteImg.setVisibility(View.GONE);
                iv_idProof.setImageResource(R.drawable.default_user_picture);
            }
        } else {
            // For remote images the delete icon appears only when the adapter was built for
            // editing.
            Glide.with(context)
                    .load(url)
                    .asBitmap()
                    .fitCenter()
                    .override(500, 600)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            iv_idProof.setImageBitmap(resource);
                            deleteImg.setVisibility(isEdit ? View.VISIBLE : View.GONE);
                        }
                    });
        }
        dialog.show();

        deleteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zoom dialog is passed along so that either confirmation button can close it
                // together with the confirmation.
                showConfirmationDialog(context, url, imgKey, position, dialog);
            }
        });
    }
    /**
     * Asks before deleting; position is the index captured when the zoom dialog opened, and it
     * must still point at this image when Yes is pressed.
     */
    private void showConfirmationDialog(final Context context, final String imgUrl, final String imgKey, final int position, final Dialog dialogImg) {
        new AlertDialog.Builder(context)
                .setTitle("Delete Image")
                .setMessage("Are you sure?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing from the list and then notifying that single index lets
                        // RecyclerView animate the row away and renumber the rows that follow it.
                        imgList.remove(position);
                        notifyItemRemoved(position);
                        // An https value gives a File that does not exist on the device, so only
                        // local copies are deleted from storage.
                        File file = new File(imgUrl);
                        if (file.exists()) {
                            file.delete();
                        }
                        //image path delete
                        FirebaseImagePath firebaseImagePath = new FirebaseImagePath(getContext());
                        // The offline store is opened before the lookup and closed in finally, so
                        // it is released even when parsing the row id or a delete throws; those
                        // exceptions are swallowed, and the list removal already made is kept.
                        try {
                            firebaseImagePath.open();

                            ArrayList<ImagePath> al = firebaseImagePath.getRowDataByFilePath(imgUrl);

                            // Only the first row that matches the path is used, and its parsed row
                            // id is passed to both deleteStoragePath and deleteDatabasePath.
                            if(al.size() != 0){
                                long row_ID = Long.parseLong(al.get(0).getRowId());

                                System.out.println("ImageAdapter"+al.get(0).getRowId());
                                long storageRowId = firebaseImagePath.deleteStoragePath(row_ID);
                                long databaseRowId = firebaseImagePath.deleteDatabasePath(row_ID);

                                System.out.println("DatabaseRowDeleted  "+storageRowId+"  =   "+databaseRowId);
                                System.out.println();
                            }

                        } catch (Exception e) {
                        } finally {
                            firebaseImagePath.close();
                        }

                        //image path delete end
                        dialog.dismiss();
                        dialogImg.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialogImg.dismiss();
                    }
                }).show();
    }
}
