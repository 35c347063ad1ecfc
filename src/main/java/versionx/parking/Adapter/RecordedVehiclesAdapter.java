/*
 * Lists recorded vehicles in a RecyclerView, showing each one's formatted entry time and a photo
 * that Glide loads from a local file. Tapping a row passes that RecordedVehicle to the
 * RecordedVehicleListener supplied by the caller, and the adapter keeps no selection state of its
 * own.
 */
package versionx.parking.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.List;

import versionx.parking.GetterSetter.RecordedVehicle;
import versionx.parking.Interface.RecordedVehicleListener;
import versionx.parking.R;
import versionx.parking.Util.Common;

public class RecordedVehiclesAdapter extends RecyclerView.Adapter<RecordedVehiclesAdapter.RecordedVehiclesViewHolder> {

    /**
     * Held by reference, so the caller must notify the adapter after changing this list.
     */
    private List<RecordedVehicle> recordedVehicleList;
    private Context context;
    private RecordedVehicleListener recordedVehicleListener;

    public RecordedVehiclesAdapter(List<RecordedVehicle>recordedVehicleList, Context context, RecordedVehicleListener recordedVehicleListener)
    {
        this.recordedVehicleList = recordedVehicleList;
        this.context = context;
        this.recordedVehicleListener = recordedVehicleListener;
    }
    @Override
    public RecordedVehiclesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_recorded_vehicle_item,parent,false);
        RecordedVehiclesViewHolder v = new RecordedVehiclesViewHolder(view);
        return v;
    }

    @Override
    public void onBindViewHolder(@NonNull RecordedVehiclesViewHolder holder, int position) {
        holder.tv_vehicle_inTime.setText(Common.formatDateTime(recordedVehicleList.get(position).getIn_time()));
        // file path is stored as "<path>#<timestamp>"
        String str[] = recordedVehicleList.get(position).getFile_path().split("#");

        // The split keeps the whole string as str[0] when there is no '#', so a path without a
        // timestamp still loads; for example "/x/a.jpg#170" gives "/x/a.jpg". Glide decodes the
        // file off the main thread and caches the decoded result on disk.
        Glide
                .with(context)
                .load(new File(str[0]))
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(holder.iv_vehicle);
    }

    @Override
    public int getItemCount() {
        return recordedVehicleList.size();
    }

    class RecordedVehiclesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        ImageView iv_vehicle;
        TextView tv_vehicle_inTime;
        public RecordedVehiclesViewHolder(View itemView) {
            super(itemView);
            iv_vehicle = (ImageView)itemView.findViewById(R.id.iv_vehicle);
            tv_vehicle_inTime = (TextView)itemView.findViewById(R.id.tv_vehicle_inTime);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The index is looked up at tap time, so the listener receives the vehicle currently
            // bound to that row.
            recordedVehicleListener.getRecordedVehicle(recordedVehicleList.get(getAdapterPosition()));
        }
    }

}
