/*
 * Lets an attendant check a vehicle out of the car park and keeps a live list of vehicles still
 * parked in the areas saved under "area_keys" in the login preferences. The list comes from
 * Realtime Database child listeners on "parkingTempHis/<bizId>/<groupId>", one per area. A typed
 * registration, a tapped list row or a scanned QR code all go through exitVehicle, which finds the
 * record and passes it to getCompanyDetails. That method stamps the exit time and fetches rates,
 * then getParkingRateSnapShot picks a rate, shows VehicleDetailDialogFragment and may print a
 * slip. A Firestore snapshot listener keeps payAndParking current as a fallback rate source, and
 * the list is rebuilt whenever "area_keys" changes.
 */
package versionx.parking.Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import versionx.parking.Activity.MainActivity;
import versionx.parking.Adapter.VehicleListAdapter;
import versionx.parking.GetterSetter.Company;
import versionx.parking.GetterSetter.ParkingHistory;
import versionx.parking.GetterSetter.ParkingInOut;
import versionx.parking.GetterSetter.ParkingRate;
import versionx.parking.GetterSetter.Print;
import versionx.parking.Interface.GetPrintDataListener;
import versionx.parking.Interface.OnEntryExitVehicleListener;
import versionx.parking.MyApplication;
import versionx.parking.Printing.PrintService;
import versionx.parking.R;
import versionx.parking.Util.Common;
import versionx.parking.Util.Global;
import versionx.parking.Util.PersistentDatabase;
import versionx.parking.Util.PrintingUtils;
import versionx.parking.Util.SimpleDividerItemDecoration;
import versionx.parking.WardenPrinter.AidlUtil;

/**
 * Serves as the click handler for both buttons, as the adapter's row-click callback through
 * exitVehicle(String), and as a listener on the login preferences.
 */
public class ExitFragment extends Fragment implements View.OnClickListener, VehicleListAdapter.vehItemClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "VehicleEntry";

    private EditText et_veh_regNo;
    private Button btn_scan_qrcode, btn_exit_vehicle;
    private ProgressDialog progressDialog;
    /**
     * loginsp supplies the business, group and device values and the selected area keys;
     * bluetoothSp supplies the saved printer address.
     */
    SharedPreferences loginsp, bluetoothSp;
    /**
     * Both listener fields are cast from the host activity in onAttach and stay null if that cast
     * fails.
     */
    private OnEntryExitVehicleListener onEntryExitVehicleListener;
    private GetPrintDataListener getPrintDataListener;
    /**
     * Backing list shared with vehicleListAdapter; the child listeners insert and remove entries,
     * and it is cleared when the area selection changes.
     */
    private List<ParkingHistory> parkingHistoryList;
    private RecyclerView rv_vehicles_list;
    private VehicleListAdapter vehicleListAdapter;
    /**
     * Set in onAttach and nulled in onDetach; showDialog checks it so that callbacks arriving
     * after detach do not open a dialog.
     */
    private FragmentActivity activityContext;
    /**
     * Hold only the most recent query and listener from getVehicles; areaListeners tracks every
     * area's pair.
     */
    private Query parkingHisQuery;
    private ChildEventListener parkingListener;
    /** Each area's listener with the query it listens to, so that each can be removed. */
    private final Map<ChildEventListener, Query> areaListeners = new HashMap<>();
    /**
     * Starts as an empty Company from initializeGUI, so its key is null until getPayAndParking
     * delivers a document, and the rate fallback stays off until then.
     */
    private Company payAndParking;
    /**
     * Firestore registrations here are removed in onDestroy, not in onDestroyView.
     */
    private ListenerRegistration payAndParkingListener;
    private TextInputLayout tl_veh_regNo;
    private ListenerRegistration vehiclesListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The casts run in order, so a failure leaves this field and any later ones
            // unassigned; the exception is only recorded, not rethrown.
            onEntryExitVehicleListener = (OnEntryExitVehicleListener) context;
            getPrintDataListener = (GetPrintDataListener) context;
            // The host must be a MainActivity for showDialog to reach its fragment manager.
            activityContext = (MainActivity) context;
        } catch (final ClassCastException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activityContext = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.exit, container, false);
        // initializeGUI must run first, because the area listeners need loginsp, the list and the
        // adapter it creates.
        initializeGUI(view);
        getSelectedAreaVehicles();
        getPayAndParking();
        // Paired with the unregistration in onDestroyView, so area changes are only followed while
        // the view exists.
        getActivity().getSharedPreferences(Global.LOGIN_SP, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_scan_qrcode:
                // forSupportFragment routes the scan result back to this fragment's
                // onActivityResult rather than the activity's.
                IntentIntegrator qrCodeIntegrator = IntentIntegrator.forSupportFragment(this);
                qrCodeIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                qrCodeIntegrator.setPrompt("Scan a barcode");
                qrCodeIntegrator.setCameraId(0);
                qrCodeIntegrator.setBeepEnabled(false);
                qrCodeIntegrator.setBarcodeImageEnabled(true);
                qrCodeIntegrator.initiateScan();
                break;
            case R.id.btn_exit_vehicle:
                // Removes all whitespace, so "KA 01 AB 1234" becomes "KA01AB1234" before it is
                // matched against the stored "reg" field.
                final String vehRegNo = et_veh_regNo.getText().toString().trim().replaceAll("\\s+", "");
                // Empty input shows an error on the layout and returns before any query is made.
                if (vehRegNo.isEmpty()) {
                    tl_veh_regNo.setErrorEnabled(true);
                    tl_veh_regNo.setError("Enter vehicle registration no..");
                    return;
                }
                // A null key sends exitVehicle down its registration-number branch.
                exitVehicle(vehRegNo, null, false);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The Realtime Database listeners are removed earlier, in onDestroyView, while these
        // Firestore registrations live until the fragment is destroyed.
        if (vehiclesListener != null)
            vehiclesListener.remove();
        if (payAndParkingListener != null)
            payAndParkingListener.remove();
    }

    public void initializeGUI(View view) {
        // A placeholder keeps payAndParking non-null; its null key marks it as not loaded yet.
        payAndParking = new Company();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading..");
        // Not cancellable, so every success and failure path of the exit flow must dismiss it.
        progressDialog.setCancelable(false);
        loginsp = getActivity().getSharedPreferences(Global.LOGIN_SP, Context.MODE_PRIVATE);
        bluetoothSp = getActivity().getSharedPreferences(Global.BLUETOOTH_SP, Context.MODE_PRIVATE);
        btn_scan_qrcode = view.findViewById(R.id.btn_scan_qrcode);
        btn_scan_qrcode.setOnClickListener(this);
        btn_exit_vehicle = view.findViewById(R.id.btn_exit_vehicle);
        btn_exit_vehicle.setOnClickListener(this);
        et_veh_regNo = view.findViewById(R.id.et_exit_veh_regno);
        et_veh_regNo.setFilters(new InputFilter[]{Common.getCapsTextNumFilter()});
        parkingHistoryList = new ArrayList<>();
        rv_vehicles_list = view.findViewById(R.id.rv_vehicle_list);
        rv_vehicles_list.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv_vehicles_list.setLayoutManager(llm);
        // Passing this fragment as the item listener makes a tapped row call exitVehicle(String)
        // with that row's key.
        vehicleListAdapter = new VehicleListAdapter(parkingHistoryList, this, getActivity());
        rv_vehicles_list.setAdapter(vehicleListAdapter);
        tl_veh_regNo = view.findViewById(R.id.tl_exit_veh_regNo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only ZXing's own request code with RESULT_OK is handled; a cancelled scan does nothing.
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null && scanResult.getContents() != null) {
                final String qrCode = scanResult.getContents();
                if (isAdded() && activityContext != null) {
                    // The raw QR text is passed as the key with isQrCode true, so it is parsed
                    // field by field instead of looked up.
                    exitVehicle(null, qrCode, true);
                } else {
                    Toast.makeText(getActivity(), "Please try again..", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "No scan data received!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs in one of three modes: a registration with a null key (typed input), a key with
     * isQrCode false (list tap), or QR text with isQrCode true. Each path ends in
     * getCompanyDetails, in showDialog, or in dismissing the progress dialog with a toast.
     */
    private void exitVehicle(final String regNo, final String parkingHisKey, final boolean isQrCode) {
        final CollectionReference parkingHistoryColl = PersistentDatabase.getFirestoreDatabase().collection("parkingHistory");
        // Path of the open records for the signed-in business and group; keepSynced keeps this
        // subtree cached locally so lookups also work from the local copy.
        final DatabaseReference reference = PersistentDatabase.getDatabase().getReference("parkingTempHis").child(loginsp.getString(Global.BIZ_ID, "")).child(loginsp.getString(Global.GROUP_ID, ""));
        reference.keepSynced(true);
        // Built for every mode but used only in the registration branch: the newest
        // "parkingHistory" document for this registration with "e" equal to 1, newest by in.dt.
        final com.google.firebase.firestore.Query parkingCompletedHistory = parkingHistoryColl.whereEqualTo("bId", loginsp.getString(Global.BIZ_ID, ""))
                .whereEqualTo("gId", loginsp.getString(Global.GROUP_ID, ""))
                .whereEqualTo("reg", regNo)
                .orderBy("in.dt", com.google.firebase.firestore.Query.Direction.DESCENDING)
                .whereEqualTo("e", 1).limit(1);
        final Context context = getActivity();
        // Shown before any asynchronous call; every callback below dismisses it.
        progressDialog.show();
        if (parkingHisKey != null) {
            if (!isQrCode) {
                reference.child(parkingHisKey)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // An open record goes on to rate calculation. Otherwise the same
                                // key is read from Firestore, and a found document is shown as
                                // stored, charged only if it has an "amt" field, without
                                // recomputing.
                                if (dataSnapshot.exists()) {
                                    final ParkingHistory parkingHistory = dataSnapshot.getValue(ParkingHistory.class);
                                    parkingHistory.setKey(dataSnapshot.getKey());
                                    getCompanyDetails(parkingHistory);
                                } else {
                                    parkingHistoryColl.document(parkingHisKey).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                        @Override
                                        public void onSuccess(final DocumentSnapshot snapshot) {
                                            if (snapshot.exists()) {
                                                ParkingHistory parkingHistory = snapshot.toObject(ParkingHistory.class);
                                                showDialog(parkingHistory, snapshot.contains("amt"));
                                            } else {
                                                // The custom keys give context to the exception
                                                // recorded just below when neither store holds the
                                                // key.
                                                FirebaseCrashlytics.getInstance().setCustomKey("ParkingHistoryKey", parkingHisKey);
                                                FirebaseCrashlytics.getInstance().setCustomKey("BizKey",loginsp.getString(Global.BIZ_ID, ""));
                                                FirebaseCrashlytics.getInstance().setCustomKey("GrpKey",loginsp.getString(Global.GROUP_ID, ""));
                                                FirebaseCrashlytics.getInstance().setCustomKey("DeviceName",loginsp.getString("device_name", ""));
                                                FirebaseCrashlytics.getInstance().recordException(new Exception("Record not found..."));
                                                Toast.makeText(context, "Record not exists...please try again...", Toast.LENGTH_LONG).show();
                                            }
                                            // Dismissed whether the document was found or not.
                                            progressDialog.dismiss();
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            progressDialog.dismiss();
                                            Toast.makeText(context, "Please try again..", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                progressDialog.dismiss();
                                Toast.makeText(context, "Please try again..", Toast.LENGTH_SHORT).show();
                            }
                        });
            } else {
                try {
                    // The QR text must be seven '#'-separated fields: key, cId, aId, reg, typ, in
                    // time and charge. For "K#C#A#REG#2#1000#true", typ is 2, the in time is 1000
                    // and charge is true. Fewer fields throw ArrayIndexOutOfBoundsException and
                    // non-numeric typ or time throw NumberFormatException, both caught below;
                    // extra fields are ignored.
                    String[] arr = parkingHisKey.split("#");
                    String key = arr[0];
                    String cId = arr[1];
                    String aId = arr[2];
                    String reg = arr[3];
                    int typ = Integer.valueOf(arr[4]);
                    long inDtTime = Long.valueOf(arr[5]);
                    // Boolean.valueOf never throws: any text other than "true" in any case gives
                    // false.
                    boolean charge = Boolean.valueOf(arr[6]);
                    // The constructor takes aId before cId, while the QR text carries cId first.
                    // The record is built from the QR text alone, without a database read.
                    ParkingHistory parkingHistory = new ParkingHistory(key, aId, cId, reg, typ, inDtTime, charge);
                    getCompanyDetails(parkingHistory);
                } catch (final IndexOutOfBoundsException | NumberFormatException e) {
                    progressDialog.dismiss();
                    Toast.makeText(context, "Invalid QrCode...", Toast.LENGTH_SHORT).show();
                    FirebaseCrashlytics.getInstance().log("parkingHisKey" + parkingHisKey);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } else {
            // The query can match several children, but limitToLast(1) keeps only the last in key
            // order, so the loop below runs at most once.
            reference.orderByChild("reg").equalTo(regNo).limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            final ParkingHistory parkingHistory = snapshot.getValue(ParkingHistory.class);
                            parkingHistory.setKey(snapshot.getKey());
                            getCompanyDetails(parkingHistory);
                        }
                    } else {
                        // No open record under this registration, so the latest record with "e"
                        // equal to 1 is shown instead.
                        parkingCompletedHistory.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                            @Override
                            public void onSuccess(QuerySnapshot snapshots) {
                                progressDialog.dismiss();
                                // limit(1) caps this loop at one dialog.
                                for (final DocumentSnapshot snapshot : snapshots) {
                                    ParkingHistory parkingHistory = snapshot.toObject(ParkingHistory.class);
                                    showDialog(parkingHistory, snapshot.contains("amt"));
                                }
                                // No record in either store, which is reported to the user with
                                // the dialog already dismissed.
                                if (snapshots.size() == 0) {
                                    Toast.makeText(context, "No record found...", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                progressDialog.dismiss();
                                Toast.makeText(context, "Please try again..", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    progressDialog.dismiss();
                    Toast.makeText(context, "Please try again..", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Sets the exit stamp, works out the stay, then queries rates matching business, group, the
     * record's cId and the type with a "w" suffix (typ 4 gives "4w").
     */
    private void getCompanyDetails(final ParkingHistory parkingHistory) {
        final CollectionReference parkingRateColl = PersistentDatabase.getFirestoreDatabase().collection("parkingRate");
        final ParkingInOut parkingOut = new ParkingInOut();
        // The exit stamp uses the current device time, with dNm taken from the "uuid" preference
        // and dId from "device_name".
        parkingOut.setDt(System.currentTimeMillis());
        parkingOut.setdNm(loginsp.getString("uuid", ""));
        parkingOut.setdId(loginsp.getString("device_name", ""));
        parkingHistory.setOut(parkingOut);
        // Relies on the record's in stamp being set; the difference is in milliseconds.
        final long diff = parkingHistory.out.getDt() - parkingHistory.in.getDt();
        // diffInMinute is the total number of minutes and is what the rate bands match; the three
        // values below only build the readable text.
        final long diffInMinute = TimeUnit.MILLISECONDS.toMinutes(diff);
        // Example: 90,061,000 ms gives diffInMinute 1501, minutes 1501 % 60 = 1, hours 25 % 24 = 1
        // and days 1, so the text is "1 Day 1 Hours 1 Min". Seconds are dropped, so a stay under a
        // minute gives an empty string.
        final long minutes = (diff / (60 * 1000)) % 60;
        final long hours = (diff / (60 * 60 * 1000)) % 24;
        final long days = (diff / (24 * 60 * 60 * 1000));
        StringBuilder HoursSpent = new StringBuilder();
        if (days != 0)
            HoursSpent.append(days + " Day ");
        if (hours != 0)
            HoursSpent.append(hours + " Hours ");
        if (minutes != 0)
            HoursSpent.append(minutes + " Min");
        parkingRateColl
                .whereEqualTo("bId", loginsp.getString(Global.BIZ_ID, ""))
                .whereEqualTo("gId", loginsp.getString(Global.GROUP_ID, ""))
                .whereEqualTo("cId", parkingHistory.getcId())
                .whereEqualTo("typ", parkingHistory.getTyp() + "w").get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshots) {
                        // Fall back to the pay-and-park company's rates when none are set for this company
                        if (parkingHistory.isCh() && snapshots.size() == 0 && payAndParking != null && payAndParking.getKey() != null) {
                            parkingRateColl
                                    .whereEqualTo("bId", loginsp.getString(Global.BIZ_ID, ""))
                                    .whereEqualTo("gId", loginsp.getString(Global.GROUP_ID, ""))
                                    .whereEqualTo("cId", payAndParking.getKey())
                                    .whereEqualTo("typ", parkingHistory.getTyp() + "w").get()
                                    .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                        @Override
                                        public void onSuccess(QuerySnapshot snapshots) {
                                            getParkingRateSnapShot(snapshots, parkingHistory, diffInMinute, HoursSpent);
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            progressDialog.dismiss();
                                            Toast.makeText(activityContext, "Error in getting parking rates...", Toast.LENGTH_LONG).show();
                                        }
                                    });
                        } else if (snapshots.size() > 0) {
                            getParkingRateSnapShot(snapshots, parkingHistory, diffInMinute, HoursSpent);
                        } else {
                            // No rates at all: the dialog shows the record uncharged, with amt
                            // left as the record already had it.
                            progressDialog.dismiss();
                            showDialog(parkingHistory, false);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        progressDialog.dismiss();
                        Toast.makeText(activityContext, "Error in getting parking rates...", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Takes the first rate whose inclusive [fr, to] range contains diffInMinute, in query order.
     * With bands 0–60 and 61–120, a 90-minute stay takes the second band's amt. A slip prints only
     * when ch is set and the amount is non-zero or "PRINT_EXIT_ZERO_AMOUNT_SLIP" is true, which is
     * the default. With no matching band, the dialog is shown uncharged.
     */
    private void getParkingRateSnapShot(QuerySnapshot snapshots, ParkingHistory parkingHistory,
                                        long diffInMinute, StringBuilder HoursSpent) {
        progressDialog.dismiss();
        clearForm();
        boolean found = false;
        for (final QueryDocumentSnapshot documentSnapshot : snapshots) {
            final ParkingRate parkingRate = documentSnapshot.toObject(ParkingRate.class);
            if (diffInMinute >= parkingRate.getFr() && diffInMinute <= parkingRate.getTo()) {
                found = true;
                final int amount = parkingRate.getAmt();
                parkingHistory.setAmt(amount);
                showDialog(parkingHistory, parkingHistory.isCh());
                if (parkingHistory.isCh() && (amount != 0 || loginsp.getBoolean("PRINT_EXIT_ZERO_AMOUNT_SLIP", true))) {
                    printSlip(parkingHistory, HoursSpent, amount);
                }
                // Stops at the first match, so when band edges overlap, the earlier band in query
                // order wins.
                break;
            }
        }
        if (!found) {
            showDialog(parkingHistory, false);
        }
    }

    /**
     * Stores the receipt bytes in MyApplication's Print, then routes them by device name: raw
     * bytes through AidlUtil, a hand-off to the host through getPrintDataListener, or the
     * Bluetooth work thread.
     */
    private void printSlip(ParkingHistory parkingHistory, StringBuilder HoursSpent, int amount) {
        byte[] displayData = receiptFormat(parkingHistory, HoursSpent, amount);
        MyApplication application = (MyApplication) getActivity().getApplicationContext();
        Print print = new Print();
        print.setBuf(displayData);
        application.setPrint(print);
        if(new Common().getDeviceName().equalsIgnoreCase("V1s-GSUNMI")){
            AidlUtil.getInstance().sendRawData(displayData);
        } else if(new Common().getDeviceName().equalsIgnoreCase("TPS900Balps")){
            getPrintDataListener.getExitPrintData(parkingHistory, HoursSpent, amount);
        } else {
            if (PrintService.workThread != null && !PrintService.workThread.isConnecting()) {
                // When connected, the whole buffer is written from offset 0 for its full length.
                if (PrintService.workThread != null && PrintService.workThread.isConnected()) {
                    Bundle data = new Bundle();
                    data.putByteArray("bytespara1", displayData);
                    data.putInt("intpara1", 0);
                    data.putInt("intpara2", displayData.length);
                    PrintService.workThread.handleCmd(PrintService.WorkThread.CMD_WRITE, data);
                } else {
                    // When not connected, a saved address starts a connection, and this call does
                    // not write the slip; the bytes remain only in the application's Print.
                    if (!bluetoothSp.getString("bluetooth_address", "").isEmpty()) {
                        PrintService.workThread.connectBt(bluetoothSp.getString("bluetooth_address", ""));
                    } else {
                        Toast.makeText(getActivity(), "Please connect to the printer from settings menu", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(getActivity(), "Wait, Bluetooth is being connected", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears the input and, if attached, opens VehicleDetailDialogFragment with the record's
     * fields as arguments under the tag "vehdialog".
     */
    private void showDialog(final ParkingHistory parkingHistory, boolean charge) {
        clearForm();
        if (activityContext == null)
            return;
        final FragmentManager mananger = activityContext.getSupportFragmentManager();
        final VehicleDetailDialogFragment vehicleDetailDialogFragment = new VehicleDetailDialogFragment();
        final Bundle data = new Bundle();
        data.putString("reg", parkingHistory.getReg());
        data.putLong("In", parkingHistory.getIn().getDt());
        data.putLong("Out", parkingHistory.getOut().getDt());
        data.putInt("amt", parkingHistory.getAmt());
        data.putString("aId", parkingHistory.getaId());
        data.putString("key", parkingHistory.getKey());
        data.putString("cId", parkingHistory.getcId());
        data.putInt("typ", parkingHistory.getTyp());
        data.putInt("e", parkingHistory.getE());
        data.putBoolean("charge", charge);
        vehicleDetailDialogFragment.setArguments(data);
        final FragmentTransaction transaction = mananger.beginTransaction();
        transaction.add(vehicleDetailDialogFragment, "vehdialog");
        // commitAllowingStateLoss lets this run from database callbacks after the activity has
        // saved its state without throwing IllegalStateException.
        transaction.commitAllowingStateLoss();
        if(new Common().getDeviceName().equalsIgnoreCase("V1s-GSUNMI")){
            // Integer division truncates, so a stay of 4 min 59 s counts as 4 and still sends "A"
            // through the host's sendBleData.
            if ((parkingHistory.out.getDt() - parkingHistory.in.getDt()) / (60 * 1000) < 5) {
                onEntryExitVehicleListener.sendBleData("A");
            }
        }
    }

    @Override
    public void exitVehicle(final String parkingHisKey) {
        exitVehicle(null, parkingHisKey, false);
    }

    /**
     * Receipt layout: a blank line, the registration, entry and exit times, the duration line only
     * when non-empty, the amount, the "branding_msg" preference and four trailing newlines. Each
     * section is preceded by the control bytes from PrintingUtils.alignText. Strings use the
     * platform default charset.
     */
    byte[] receiptFormat(ParkingHistory parkingHistory, StringBuilder HoursSpent, int amount) {
        byte[] bytes = null;
        ByteArrayOutputStream Baos = new ByteArrayOutputStream();
        try {
            Baos.write("\n".getBytes());
            final String vehReg = "Veh#: " + parkingHistory.reg;
            final String inTime = "ENTRY: " + Common.formatDateTimeSecs(parkingHistory.in.getDt());
            final String outTime = "EXIT: " + Common.formatDateTimeSecs(parkingHistory.out.getDt());
            final String total = "Amount:" + amount;
            Baos.write(PrintingUtils.alignText("align_center"));
            Baos.write(PrintingUtils.alignText("L"));
            Baos.write(vehReg.getBytes());
            Baos.write("\n".getBytes());
            Baos.write(PrintingUtils.alignText("N"));
            Baos.write(inTime.getBytes());
            Baos.write("\n".getBytes());
            Baos.write(outTime.getBytes());
            Baos.write("\n".getBytes());
            if (!HoursSpent.toString().isEmpty()) {
                Baos.write(PrintingUtils.alignText("M"));
                Baos.write(HoursSpent.toString().getBytes());
                Baos.write("\n".getBytes());
            }
            Baos.write(PrintingUtils.alignText("L"));
            Baos.write(total.getBytes());
            Baos.write(PrintingUtils.alignText("N"));
            Baos.write("\n".getBytes());
            Baos.write(loginsp.getString("branding_msg", "").getBytes());
            Baos.write("\n\n\n\n".getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
        bytes = Baos.toByteArray();
        return bytes;
    }

    /**
     * Listens to open records whose aId equals areaKey. onChildAdded fires once for each existing
     * match and then for each new one, and each record is put at index 0. A removed child is
     * dropped by case-insensitive key match, while changes and moves are ignored.
     */
    private void getVehicles(final String areaKey) {
        parkingHisQuery = PersistentDatabase.getDatabase().getReference("parkingTempHis")
                .child(loginsp.getString(Global.BIZ_ID, ""))
                .child(loginsp.getString(Global.GROUP_ID, ""))
                .orderByChild("aId")
                .equalTo(areaKey);
        // On repeated calls this removes the previous listener before registering the new one.
        if (parkingListener != null) {
            parkingHisQuery.removeEventListener(parkingListener);
        }
        parkingListener = parkingHisQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                final ParkingHistory parkingHistory = dataSnapshot.getValue(ParkingHistory.class);
                parkingHistory.setKey(dataSnapshot.getKey());
                // The whole list is redrawn with notifyDataSetChanged, since rows shift on every
                // insert at index 0.
                parkingHistoryList.add(0, parkingHistory);
                vehicleListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                final String key = dataSnapshot.getKey();
                for (int i = 0; i < parkingHistoryList.size(); i++) {
                    if (parkingHistoryList.get(i).getKey().equalsIgnoreCase(key)) {
                        parkingHistoryList.remove(i);
                        vehicleListAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Every area's listener is kept with its own query so removeAreaListeners can detach all
        // of them, not just the last.
        areaListeners.put(parkingListener, parkingHisQuery);
    }

    /** Stops the listeners of the areas listed so far. */
    private void removeAreaListeners() {
        for (Map.Entry<ChildEventListener, Query> entry : areaListeners.entrySet()) {
            // Each listener must be removed from the query it was added to, which is why the map
            // keeps the pair.
            entry.getValue().removeEventListener(entry.getKey());
        }
        // Cleared so a later area change starts with only the new set of listeners.
        areaListeners.clear();
    }

    private void clearForm() {
        et_veh_regNo.getText().clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView, so preference changes stop reaching a fragment
        // without a view.
        getActivity().getSharedPreferences(Global.LOGIN_SP, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        // Dismissed here so the dialog does not outlive the view that showed it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (parkingHisQuery != null) {
            if (parkingListener != null) {
                parkingHisQuery.removeEventListener(parkingListener);
            }
        }
        removeAreaListeners();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the "area_keys" key matters. The list is emptied and the old listeners detached
        // before new ones attach, so vehicles from deselected areas do not remain and reselected
        // ones are not added twice.
        if (key.equalsIgnoreCase("area_keys")) {
            parkingHistoryList.clear();
            if (vehiclesListener != null) {
                vehiclesListener.remove();
            }
            removeAreaListeners();
            getSelectedAreaVehicles();
        }
    }

    private void getSelectedAreaVehicles() {
        // The default is an empty set, in which case no listeners are attached.
        Set<String> keyAreas = loginsp.getStringSet("area_keys", new HashSet<String>());
        for (String obj : keyAreas) {
            // Each stored entry carries the area key before its first '#', so "A1#x" listens to
            // area "A1".
            getVehicles(obj.split("#")[0]);
        }
    }

    private void getPayAndParking() {
        // A live query for at most one "parkingConfig" document with "pp" true for this business
        // and group. Each snapshot stores the document as payAndParking with its id as key. An
        // error or an empty result keeps the previous value.
        payAndParkingListener = PersistentDatabase.getFirestoreDatabase().collection("parkingConfig")
                .whereEqualTo("bId", loginsp.getString(Global.BIZ_ID, ""))
                .whereEqualTo("gId", loginsp.getString(Global.GROUP_ID, ""))
                .whereEqualTo("pp", true).limit(1)
                .addSnapshotListener(new com.google.firebase.firestore.EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            return;
                        }
                        for (final DocumentSnapshot snapshot : snapshots) {
                            payAndParking = snapshot.toObject(Company.class);
                            payAndParking.setKey(snapshot.getId());
                        }
                    }
                });
    }
}
