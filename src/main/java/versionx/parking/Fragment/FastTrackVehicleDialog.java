/*
 * Shows a captured vehicle photo with a registration-number field and a vehicle-type choice, then
 * records a parking entry or, when vehicle tracking is on and an open record with the same type
 * and number exists, closes that record as an exit with a charge. onCreate reads the photo path
 * and capture time from the arguments, and initGUI builds the form from login preferences.
 * saveRecordedEntry queries the Realtime Database temp history by a type-plus-number key and
 * either writes a new Firestore parkingHistory record or hands off to updateVehicleOut.
 * updateVehicleOut chains Firestore reads of config and rates and ends in getParkingRateSnapShot,
 * which writes the amount. Either way the photo is queued in a local SQLite table for upload and
 * the dialog dismisses itself. loginSP is set in initGUI and read by every later step, so saving
 * relies on the view having been created.
 */
package versionx.parking.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import versionx.parking.GetterSetter.Area;
import versionx.parking.GetterSetter.Company;
import versionx.parking.GetterSetter.ImagePath;
import versionx.parking.GetterSetter.ParkingHistory;
import versionx.parking.GetterSetter.ParkingInOut;
import versionx.parking.GetterSetter.ParkingRate;
import versionx.parking.OfflineDataBase.FirebaseImagePath;
import versionx.parking.R;
import versionx.parking.Util.Common;
import versionx.parking.Util.Global;
import versionx.parking.Util.PersistentDatabase;
import versionx.parking.database.ParkingDb;

public class FastTrackVehicleDialog extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "FastTrackVehicleDialog";
    private ImageView iv_recorded_vehicle;
    private EditText et_veh_regNo;
    private Button btn_record_entry;
    private ImageView btn_close_dialog;
    /**
     * Local file path of the captured photo, taken from the "path" argument; Glide displays it and
     * the upload row stores it as the local path.
     */
    private String rec_veh_filePath;
    private SharedPreferences loginSP;
    /**
     * Capture time in epoch milliseconds from the "inTime" argument; left null when absent, and
     * saveRecordedEntry then uses the current time instead.
     */
    private Long inTime;
    private RadioGroup rg_vehicle_type;
    private ScrollView scrollView;
    private TextInputLayout tl_veh_regNo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog expects an arguments bundle; onCreate calls getArguments() without a null
        // check.
        if (getArguments().getString("path") != null) {
            rec_veh_filePath = getArguments().getString("path");
        }

        // getLong yields 0 for a missing key, so zero means no time was supplied and inTime stays
        // null.
        if (getArguments().getLong("inTime") != 0) {
            inTime = getArguments().getLong("inTime");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_recorded_vehicle, container);
        initGUI(view);
        // without title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    private void initGUI(View view) {

        loginSP = getActivity().getSharedPreferences(Global.LOGIN_SP, Context.MODE_PRIVATE);
        iv_recorded_vehicle = view.findViewById(R.id.iv_recorded);
        tl_veh_regNo = view.findViewById(R.id.tl_rec_veh_regNo);
        et_veh_regNo = view.findViewById(R.id.et_rec_veh_regNo);
        // With the full-regno flag off, the field accepts digits only; with it on, the text filter
        // from Common is applied instead.
        if (!loginSP.getBoolean("fasttrack_vehicle_full_regno", false)) {
            et_veh_regNo.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            InputFilter[] arrayFilters = new InputFilter[1];
            arrayFilters[0] = Common.getCapsTextNumFilter();
            et_veh_regNo.setFilters(arrayFilters);
        }
        btn_record_entry = view.findViewById(R.id.btn_record_entry);
        btn_record_entry.setOnClickListener(this);

        rg_vehicle_type = view.findViewById(R.id.rg_veh_type);
        scrollView = view.findViewById(R.id.dialog_rec_scrollview);

        // Both listener callbacks return false, so Glide still puts the image into the view
        // itself. After a successful load, the form scrolls to its bottom one second later.
        Glide.with(getActivity())
                .load(new File(rec_veh_filePath))
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .listener(new RequestListener<File, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        scrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        }, 1000);
                        return false;
                    }
                })
                .into(iv_recorded_vehicle);
        checkVehicleType();
        btn_close_dialog = view.findViewById(R.id.iv_rec_dialog_close);
        btn_close_dialog.setOnClickListener(this);
    }

    /**
     * With both wheeler flags set, the group is shown and the user picks the type. With one flag,
     * that button is checked and the group hidden. With neither, the group is hidden and this
     * method checks nothing. saveRecordedEntry later reads whichever button is checked.
     */
    private void checkVehicleType() {
        if (loginSP.getBoolean("two_wheeler", false) &&
                loginSP.getBoolean("four_wheeler", false)
        ) {
            rg_vehicle_type.setVisibility(View.VISIBLE);
        } else {
            if (loginSP.getBoolean("two_wheeler", false)) {
                RadioButton radioButton = rg_vehicle_type.findViewById(R.id.rb_two_wheeler);
                radioButton.setChecked(true);
            }
            if (loginSP.getBoolean("four_wheeler", false)) {
                RadioButton radioButton = rg_vehicle_type.findViewById(R.id.rb_four_wheeler);
                radioButton.setChecked(true);
            }
            rg_vehicle_type.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    // to make dialog box match with screen
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_record_entry:
                saveRecordedEntry();
                break;

            case R.id.iv_rec_dialog_close:
                getDialog().dismiss();
                break;
        }
    }

    private Area getDefaultArea() {
        Area defaultArea;
        // The stored value is split on '#', and the part after the '#' is passed to Area before
        // the part before it. saveRecordedEntry rejects an empty preference before any of these
        // getters run.
        String[] selectedArea = loginSP.getString("FASTTRACK_SELECTED_AREA", "").split("#");
        defaultArea = new Area(selectedArea[1], selectedArea[0]);
        return defaultArea;
    }

    private Area getDefaultCompany() {
        Area defaultCompany;
        // Same "#"-split layout as the area preference, reusing the Area type to carry the company
        // key and name.
        String[] selectedCompany = loginSP.getString("FASTTRACK_SELECTED_COMPANY", "").split("#");
        defaultCompany = new Area(selectedCompany[1], selectedCompany[0]);
        return defaultCompany;
    }

    private void saveRecordedEntry() {
        // Area and company must both be configured, because the record fields come from splitting
        // these two preferences.
        if (loginSP.getString("FASTTRACK_SELECTED_AREA", "").isEmpty() ||
                loginSP.getString("FASTTRACK_SELECTED_COMPANY", "").isEmpty()) {
            Toast.makeText(getActivity(), "Configure Area and Company..", Toast.LENGTH_SHORT).show();
            return;
        }
        // A blank number shows an inline error and stops here; otherwise any earlier error is
        // cleared.
        if (et_veh_regNo.getText().toString().trim().isEmpty()) {
            tl_veh_regNo.setErrorEnabled(true);
            et_veh_regNo.setError("RegNo is required..");
            return;
        } else {
            et_veh_regNo.setError(null);
            tl_veh_regNo.setErrorEnabled(false);
        }
        final Context context = getActivity();
        RadioButton radioButton = rg_vehicle_type.findViewById(rg_vehicle_type.getCheckedRadioButtonId());
        // The checked radio button's tag must hold an integer. For example, tag 4 and input " ka
        // 01 ab 12 " give vehicleNo "KA01AB12" and regTypKey "4W#KA01AB12".
        final int vehicleTyp = Integer.valueOf(radioButton.getTag().toString());
        final String vehicleNo = et_veh_regNo.getText().toString().trim().replaceAll("\\s+", "").toUpperCase();
        // A missing or zero capture time falls back to now; the result is stored back so the
        // entry, exit and upload steps use the same value.
        inTime = (inTime == null || inTime == 0) ? System.currentTimeMillis() : inTime;
        // Entry details shared by the Firestore record and the temp-history record.
        Map<String, Object> vehicleInMap = new HashMap<>();
        vehicleInMap.put("dt", inTime);
        vehicleInMap.put("dId", loginSP.getString("uuid", ""));
        vehicleInMap.put("dNm", loginSP.getString("device_name", ""));
        final Map<String, Object> parkingHisMap = new HashMap<>();
        parkingHisMap.put("reg", vehicleNo);
        parkingHisMap.put("bId", loginSP.getString(Global.BIZ_ID, ""));
        parkingHisMap.put("gId", loginSP.getString(Global.GROUP_ID, ""));
        parkingHisMap.put("aId", getDefaultArea().getKey());
        parkingHisMap.put("aNm", getDefaultArea().getNm());
        parkingHisMap.put("cId", getDefaultCompany().getKey());
        parkingHisMap.put("cNm", getDefaultCompany().getNm());
        parkingHisMap.put("typ", vehicleTyp);
        parkingHisMap.put("in", vehicleInMap);
        // New records carry "e" 0; the exit update below sets "e" to 1.
        parkingHisMap.put("e", 0);
        final Map<String, Object> parkOutMap = new HashMap<>();
        parkOutMap.put("e", 1);

        final CollectionReference parkingHistoryDoc = PersistentDatabase.getFirestoreDatabase().collection("parkingHistory");
        // Temp history is scoped per business and group; keepSynced keeps a local copy current for
        // the lookup below.
        final DatabaseReference parkingTempHisRef = PersistentDatabase.getDatabase().getReference("parkingTempHis").child(loginSP.getString(Global.BIZ_ID, "")).child(loginSP.getString(Global.GROUP_ID, ""));
        parkingTempHisRef.keepSynced(true);
        // Disabled to block a second submit while the query runs; only onCancelled turns it back
        // on, since success dismisses the dialog.
        btn_record_entry.setEnabled(false);
        final String regTypKey = String.valueOf(vehicleTyp).concat("W").concat("#").concat(vehicleNo);
        final Map<String, Object> parTempHisMap = new HashMap<>();
        parTempHisMap.put("reg", vehicleNo);
        parTempHisMap.put("aId", getDefaultArea().getKey());
        parTempHisMap.put("cId", getDefaultCompany().getKey());
        parTempHisMap.put("typ", vehicleTyp);
        parTempHisMap.put("in", vehicleInMap);
        parTempHisMap.put("regTyp", regTypKey); // Key for geting last parking vehicle in FB.

        // Fetches at most one temp record for this exact type and number, i.e. an entry still
        // open.
        parkingTempHisRef.orderByChild("regTyp")
                .equalTo(regTypKey)
                .limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // A fresh Firestore document id, generated locally; it keys a new record, or is
                // replaced by the existing record's key on exit.
                String key = parkingHistoryDoc.document().getId();
                ParkingDb parkingDb = new ParkingDb(context);

                long existing_typ = 0;
                if (dataSnapshot.exists()) {
                    Iterator<DataSnapshot> dataSnapshotIterator = dataSnapshot.getChildren().iterator();
                    DataSnapshot typSnapshot = dataSnapshotIterator.next();
                    existing_typ = typSnapshot.child("typ").getValue(Long.class);

                }

                // The exit path needs tracking enabled, a matching open record, and the same type;
                // otherwise the scan is stored as a new entry.
                if (loginSP.getBoolean("track_vehicles", false) && (dataSnapshot.getChildrenCount() > 0) && (existing_typ == vehicleTyp)) {
                    DataSnapshot dataSnapshotChild = dataSnapshot.getChildren().iterator().next();
                    ParkingHistory parkingHistory = dataSnapshotChild.getValue(ParkingHistory.class);
                    parkingHistory.setKey(dataSnapshotChild.getKey());
                    key = parkingHistory.getKey();
                    parkingHistory.setOut(new ParkingInOut());
                    Map<String, Object> vehicleOutMap = new HashMap<>();

                    // If the stored entry is later than this capture, the two times swap: for a
                    // stored entry at 10:05 and a capture at 10:00, in becomes 10:00 and out
                    // 10:05, and "in.dt" updates the nested Firestore field.
                    if (parkingHistory.getIn().getDt() > inTime) {
                        parkOutMap.put("in.dt", inTime);
                        vehicleOutMap.put("dt", parkingHistory.getIn().getDt());
                        parkingHistory.getOut().setDt(parkingHistory.getIn().getDt());
                        parkingHistory.getIn().setDt(inTime);
                    } else {
                        vehicleOutMap.put("dt", inTime);
                        parkingHistory.getOut().setDt(inTime);
                    }

                    vehicleOutMap.put("dId", loginSP.getString("uuid", ""));
                    vehicleOutMap.put("dNm", loginSP.getString("device_name", ""));
                    parkOutMap.put("out", vehicleOutMap);
                    // updateVehicleOut finishes asynchronously; the image queueing below does not
                    // wait for it.
                    updateVehicleOut(parkingHistory, parkOutMap, context);

                } else {
                    // New entry: Firestore record, temp record only when tracking, and a local
                    // slot count change with true for the configured company, area and type.
                    parkingHistoryDoc.document(key).set(parkingHisMap);
                    if (loginSP.getBoolean("track_vehicles", false)) {
                        parkingTempHisRef.child(key).updateChildren(parTempHisMap);
                    }
                    parkingDb.updateSlotsAvailable(true, getDefaultCompany().getKey(), getDefaultArea().getKey(), String.valueOf(vehicleTyp), 1);

                }

                // Start upload image
                FirebaseImagePath firebaseImagePath = new FirebaseImagePath(context);
                firebaseImagePath.open();
                // key is the history id in both branches, so the photo is filed under the record
                // that was created or closed.
                String storagePath = loginSP.getString(Global.BIZ_ID, "") + "/" + loginSP.getString(Global.GROUP_ID, "") + "/parking/" + key + "/";
                ImagePath imagePath = new ImagePath();
                imagePath.setStoragePath(storagePath);
                imagePath.setHisKey(key);
                imagePath.setKey(String.valueOf(System.currentTimeMillis()));
                imagePath.setLocalPath(rec_veh_filePath);
                imagePath.setDatabaseCollNm("parkingHistory");
                saveDataToSQLiteDatabase(imagePath, firebaseImagePath);
                firebaseImagePath.deleteRecordEntry(inTime);
                firebaseImagePath.close();
                Common.uploadImages(context);
                FastTrackVehicleDialog.this.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Only the failure path re-enables the button so the user can try again.
                btn_record_entry.setEnabled(true);
                Toast.makeText(context, "Error in saving data..", Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Closes an open record and prices it through nested Firestore reads: the group's pay-and-park
     * config (pp true), the vehicle's company config for its ch flag, then that company's rates
     * for the type. If the company has ch set but no rates, the pay-and-park company's rates are
     * used instead. If the company config read fails, nothing further is written and the record
     * stays open.
     */
    private void updateVehicleOut(final ParkingHistory parkingHistory, final Map<String, Object> vehicleOutMap, final Context context) {
        final CollectionReference parkingConfigColl = PersistentDatabase.getFirestoreDatabase().collection("parkingConfig");
        final CollectionReference parkingRateColl = PersistentDatabase.getFirestoreDatabase().collection("parkingRate");
        long parkingTotalTime = parkingHistory.out.getDt() - parkingHistory.in.getDt();
        // Duration in whole minutes. For example, in at 10:00 and out at 11:30 give 5,400,000 ms,
        // which is 90 minutes.
        final long diffInMinute = TimeUnit.MILLISECONDS.toMinutes(parkingTotalTime);
        parkingConfigColl
                .whereEqualTo("bId", loginSP.getString(Global.BIZ_ID, ""))
                .whereEqualTo("gId", loginSP.getString(Global.GROUP_ID, ""))
                .whereEqualTo("pp", true)
                .limit(1)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task1) {
                        // Starts as an empty Company, so finalPayAndPark is never null; its key
                        // stays null unless a pay-and-park document was found, and that key gates
                        // the fallback below.
                        Company company = new Company();
                        if (task1.isSuccessful()) {
                            for (DocumentSnapshot document : task1.getResult().getDocuments()) {
                                company = document.toObject(Company.class);
                                company.setKey(document.getId());
                            }
                        }
                        final Company finalPayAndPark = company;
                        parkingConfigColl.document(parkingHistory.getcId())
                                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<DocumentSnapshot> task2) {
                                if (task2.isSuccessful()) {
                                    Company company = task2.getResult().toObject(Company.class);
                                    parkingHistory.setCh(company.isCh());
                                    parkingRateColl.whereEqualTo("bId", loginSP.getString(Global.BIZ_ID, ""))
                                            .whereEqualTo("gId", loginSP.getString(Global.GROUP_ID, ""))
                                            .whereEqualTo("cId", parkingHistory.getcId())
                                            .whereEqualTo("typ", parkingHistory.getTyp() + "w")
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                    // fall back to the pay-and-park company's rates when the company has none
                                                    if (parkingHistory.isCh() && (task.getResult().size() == 0)
                                                            && (finalPayAndPark != null) && (finalPayAndPark.getKey() != null)) {

                                                        parkingRateColl.whereEqualTo("bId", loginSP.getString(Global.BIZ_ID, ""))
                                                                .whereEqualTo("gId", loginSP.getString(Global.GROUP_ID, ""))
                                                                .whereEqualTo("cId", finalPayAndPark.getKey())
                                                                .whereEqualTo("typ", parkingHistory.getTyp() + "w")
                                                                .get()
                                                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<QuerySnapshot> task1) {
                                                                        getParkingRateSnapShot(task1, parkingHistory, diffInMinute, context, vehicleOutMap);
                                                                    }
                                                                });
                                                    } else {
                                                        getParkingRateSnapShot(task, parkingHistory, diffInMinute, context, vehicleOutMap);
                                                    }
                                                }
                                            });
                                }
                            }
                        });

                    }

                });
    }

    /**
     * Picks the first rate whose fr..to range holds the duration, inclusive at both ends; for
     * example, 90 minutes matches a rate with fr 61 and to 120. If no rate matches, amt keeps
     * whatever the record already held. The exit map, with amt added, then updates the Firestore
     * record. The temp record is removed and the local slot count is changed with false. A failed
     * rate query writes nothing.
     */
    private void getParkingRateSnapShot(Task<QuerySnapshot> task,
                                        ParkingHistory parkingHistory,
                                        long diffInMinute,
                                        Context context,
                                        final Map<String, Object> vehicleOutMap
    ) {
        final CollectionReference parkingHistoryDoc = PersistentDatabase.getFirestoreDatabase().collection("parkingHistory");
        final DatabaseReference parkingTempHisRef = PersistentDatabase.getDatabase().getReference("parkingTempHis").child(loginSP.getString(Global.BIZ_ID, "")).child(loginSP.getString(Global.GROUP_ID, ""));
        if (task.isSuccessful()) {
            for (QueryDocumentSnapshot document : task.getResult()) {
                ParkingRate parkingRate = document.toObject(ParkingRate.class);
                if ((diffInMinute >= parkingRate.getFr()) && (diffInMinute <= parkingRate.getTo())) {
                    parkingHistory.setAmt(parkingRate.getAmt());
                    break;
                }
            }
            vehicleOutMap.put("amt", parkingHistory.getAmt());
            parkingHistoryDoc.document(parkingHistory.getKey()).update(vehicleOutMap);
            parkingTempHisRef.child(parkingHistory.getKey()).removeValue();
            ParkingDb parkingDb = new ParkingDb(context);
            parkingDb.updateSlotsAvailable(false, parkingHistory.getcId(), parkingHistory.getaId(), String.valueOf(parkingHistory.getTyp()), 1);
        }
    }

    /**
     * Writes the image row and, when it gets a positive row id, a second row linking that id to
     * the path parkingHistory/bizId/groupId/historyKey/img/imageKey. Any exception is printed and
     * swallowed, so the save flow still goes on to dismiss the dialog.
     */
    private void saveDataToSQLiteDatabase(ImagePath imagePath, FirebaseImagePath firebaseImagePath) {
        try {
            // Save Data to SQLiteDatabase
            String databaseRef = "parkingHistory/" + loginSP.getString(Global.BIZ_ID, "") + "/" + loginSP.getString(Global.GROUP_ID, "") + "/" + imagePath.getHisKey() + "/img/" + imagePath.getKey();
            long returnRef = firebaseImagePath.createEntry(imagePath);
            if (returnRef > 0) {
                ImagePath imagePath1 = new ImagePath();
                imagePath1.setRowId(returnRef + "");
                imagePath1.setDatabasePath(databaseRef);
                long returnDataRef = firebaseImagePath.createEntryRef(imagePath1);
                Log.v("DataRef", returnDataRef + "");
            }

        } catch (Exception e) {
            String error = e.toString();
            System.out.println("MaterialInActivity  Error  " + error);
        }
    }
}
