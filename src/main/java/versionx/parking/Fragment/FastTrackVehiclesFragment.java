/*
 * Lists recorded vehicle photos from the local FirebaseImagePath store in a vertical RecyclerView.
 * It also lets the user take a new photo with the floating button and saves each captured photo as
 * a new entry stamped with the current time. A captured photo's path can arrive through
 * onActivityResult or through a "versionx.parking.PHOTO_TAKEN" broadcast. Both paths check request
 * code 2000 and that the file exists before calling recordEntry. A
 * "recorded_vehicle_delete_action" broadcast reloads the whole list, and tapping a row opens
 * FastTrackVehicleDialog for that vehicle. The host activity must implement
 * OnRecordedVehicleClickListener, or attaching throws.
 */
package versionx.parking.Fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import versionx.parking.Adapter.RecordedVehiclesAdapter;
import versionx.parking.GetterSetter.RecordedVehicle;
import versionx.parking.Interface.OnRecordedVehicleClickListener;
import versionx.parking.Interface.RecordedVehicleListener;
import versionx.parking.OfflineDataBase.FirebaseImagePath;
import versionx.parking.R;
import versionx.parking.Util.Common;
import versionx.parking.Util.Global;
import versionx.parking.Util.SimpleDividerItemDecoration;
import versionx.parking.database.ParkingDb;

public class FastTrackVehiclesFragment extends Fragment implements View.OnClickListener, RecordedVehicleListener {
    private static final String TAG = "Recorded";
    private FloatingActionButton fab_record_vehicle_photo;
    private RecyclerView rv_recorded_vehicles;
    private List<RecordedVehicle> recordedVehicles;
    private RecordedVehiclesAdapter recordedVehiclesAdapter;
    private OnRecordedVehicleClickListener onRecordedVehicleClickListener;
    private BroadcastReceiver customBroadCastReceiver;
    /**
     * Ties the camera launch in onClick to both result paths. A photo reported with any other
     * code, such as 3000 from the parking log form, is ignored here.
     */
    private static final int IMAGE_RECORD_REQUEST_CODE = 2000;
    private SharedPreferences loginSp;
    private BroadcastReceiver photoTakenReceiver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the area-selection item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recorded_vehicles, container, false);
        initGUI(view);
        // Must run after initGUI, because it fills the list and notifies the adapter that initGUI
        // creates.
        getAllRecordedVehicles();
        return view;
    }


    private void initGUI(View view) {
        loginSp = getActivity().getSharedPreferences(Global.LOGIN_SP, Context.MODE_PRIVATE);
        recordedVehicles = new ArrayList<>();
        rv_recorded_vehicles = (RecyclerView) view.findViewById(R.id.rv_recorded_vehicles);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        rv_recorded_vehicles.setLayoutManager(layoutManager);
        rv_recorded_vehicles.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        // The adapter holds this same list instance, so every change below edits the list in place
        // and then notifies the adapter. Passing this fragment as the listener routes row taps to
        // getRecordedVehicle.
        recordedVehiclesAdapter = new RecordedVehiclesAdapter(recordedVehicles, getActivity(), this);
        rv_recorded_vehicles.setAdapter(recordedVehiclesAdapter);
        customBroadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getAllRecordedVehicles();
            }
        };
        // Registered on the activity with RECEIVER_NOT_EXPORTED, so only broadcasts from inside
        // the app arrive. Each view creation registers again, which is why onDestroyView
        // unregisters.
        ContextCompat.registerReceiver(getActivity(), customBroadCastReceiver, new IntentFilter("recorded_vehicle_delete_action"), ContextCompat.RECEIVER_NOT_EXPORTED);

        photoTakenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getIntExtra defaults to 0, so a broadcast without "requestCode" never matches
                // 2000.
                if (intent.getIntExtra("requestCode",0)==IMAGE_RECORD_REQUEST_CODE&&intent.getStringExtra("path")!=null) {
                    String imageFilePath = intent.getStringExtra("path");
                // A path whose file is missing only shows a toast, so no entry points at a
                // nonexistent image.
                if (new File(intent.getStringExtra("path")).exists()) {

                    recordEntry(imageFilePath);
                } else {
                    Toast.makeText(getActivity(),"Something went wrong! try again",Toast.LENGTH_SHORT).show();
                }

            }

        }
    };
        ContextCompat.registerReceiver(getActivity(), photoTakenReceiver, new IntentFilter("versionx.parking.PHOTO_TAKEN"), ContextCompat.RECEIVER_NOT_EXPORTED);
        fab_record_vehicle_photo = (FloatingActionButton) view.findViewById(R.id.fab_record_vehicle_photo);
        fab_record_vehicle_photo.setOnClickListener(this);
    }
    @Override
    public void
    onDestroyView() {
        super.onDestroyView();
        // Pairs with the two registrations in initGUI. Both receivers live on the activity, so
        // they would outlast this view if left registered.
        if (customBroadCastReceiver != null) {
            getActivity().unregisterReceiver(customBroadCastReceiver);
        }
        if (photoTakenReceiver!=null)
            getActivity().unregisterReceiver(photoTakenReceiver);
    }

    /**
     * Clears and refills the existing list rather than replacing it, because the adapter keeps a
     * reference to it. The row order is whatever getRecordedVehicles returns.
     */
    private void getAllRecordedVehicles() {
        FirebaseImagePath fip = new FirebaseImagePath(getActivity());
        fip.open();
        recordedVehicles.clear();
        recordedVehicles.addAll(fip.getRecordedVehicles());
        recordedVehiclesAdapter.notifyDataSetChanged();
        fip.close();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time if the host does not implement the click listener interface.
        if (context instanceof OnRecordedVehicleClickListener) {
            onRecordedVehicleClickListener = (OnRecordedVehicleClickListener) context;
        } else {
            throw new RuntimeException(context.toString() + " " +
                    "must implement onRecordedVehicleClickListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Requires request code 2000, RESULT_OK and a "path" extra before the file check.
        if (requestCode == IMAGE_RECORD_REQUEST_CODE && resultCode == Activity.RESULT_OK&&data.getStringExtra("path")!=null) {
            String imageFilePath = data.getStringExtra("path");
            if (new File(imageFilePath).exists()) {

                recordEntry(imageFilePath);
            } else {
                Toast.makeText(getActivity(),"Something went wrong! try again",Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing first drops items added by the activity or other fragments, so only the
        // fast-track menu shows.
        menu.clear();
        inflater.inflate(R.menu.menu_fasttrack, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.fasttrack_area_selection) {
            // "fast_track" is the key passed to chooseArea for this screen's area choice.
            new ParkingDb(getActivity()).chooseArea("fast_track");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onRecordedVehicleClickListener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab_record_vehicle_photo:
                // The camera is started through the activity with code 2000, and the photo path
                // comes back to one of the two handlers above.
                new Common().dispatchTakePictureIntent(getActivity(), IMAGE_RECORD_REQUEST_CODE);
                break;
        }
    }

    /**
     * Writes the entry to the local store, then inserts it at index 0 so the newest photo shows
     * first without a full reload.
     */
    private void recordEntry(String imageFilePath) {
        RecordedVehicle recordedVehicle = new RecordedVehicle();
        recordedVehicle.setIn_time(System.currentTimeMillis());
        recordedVehicle.setFile_path(imageFilePath);
        FirebaseImagePath fip = new FirebaseImagePath(getActivity());
        fip.open();
        fip.createRecordEntry(recordedVehicle);
        fip.close();
        recordedVehicles.add(0, recordedVehicle);
        recordedVehiclesAdapter.notifyDataSetChanged();
    }

    @Override
    public void getRecordedVehicle(RecordedVehicle recordedVehicle) {
        FragmentManager fm=getActivity().getSupportFragmentManager();
        FastTrackVehicleDialog vehicleDialog=new FastTrackVehicleDialog();
        Bundle args=new Bundle();
        args.putString("path",recordedVehicle.getFile_path());
        args.putLong("inTime",recordedVehicle.getIn_time());
        vehicleDialog.setArguments(args);
        vehicleDialog.show(fm,"recDialog");
    }
}
