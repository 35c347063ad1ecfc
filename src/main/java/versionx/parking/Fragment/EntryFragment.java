/*
 * Records a parked vehicle's entry: the user picks an area, a company or the visitor
 * (pay-and-park) option, the vehicle type and the registration number, fills custom fields and may
 * attach photos. Companies for the chosen area stream in from a Firestore snapshot listener on
 * parkingConfig. That listener fills companyList, payAndParking, noOfCompanies and onlyPayAndPark,
 * which the visitor checkbox, validate and saveParkingEntry then read. On save, the free-slot
 * figure cached from that listener is checked first, then the realtime parkingTempHis node is
 * queried for a duplicate. Only when none is found does it write the Firestore and realtime
 * records, update local slots, print, queue photos and reset the form. The host activity must
 * implement all three listener interfaces, and changes to login preferences rebuild the area list
 * and the vehicle-type choice.
 */
package versionx.parking.Fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import versionx.parking.Adapter.ImageAdapter;
import versionx.parking.Camera.CameraActivity;
import versionx.parking.CustomControls.CustomFieldView;
import versionx.parking.GetterSetter.Area;
import versionx.parking.GetterSetter.Company;
import versionx.parking.GetterSetter.ImagePath;
import versionx.parking.GetterSetter.ParkingSlots;
import versionx.parking.GetterSetter.RecordedVehicle;
import versionx.parking.Interface.GetPrintDataListener;
import versionx.parking.Interface.OnEntryExitVehicleListener;
import versionx.parking.OfflineDataBase.FirebaseImagePath;
import versionx.parking.R;
import versionx.parking.Util.Common;
import versionx.parking.Util.Global;
import versionx.parking.Util.PersistentDatabase;
import versionx.parking.Util.PrintingUtils;
import versionx.parking.WardenPrinter.AidlUtil;
import versionx.parking.database.ParkingDb;

/*
* Vehicle Entry Module
* */
public class EntryFragment extends Fragment implements View.OnClickListener,SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * Used only as the log tag when the company listener reports an error.
     */
    private static final String TAG = "EntryFragment";


    /**
     * Login preferences: the source of business and group ids, device uuid and name, the
     * "area_keys" set and the two_wheeler/four_wheeler flags; onSharedPreferenceChanged watches
     * the same file.
     */
    private SharedPreferences loginSp;
    private SharedPreferences bluetoothSp;
    /**
     * Builds the dynamic "parking" fields inside ll_dynamic_fields and supplies their values,
     * their printable values, validation, clearing and listener cleanup.
     */
    private CustomFieldView customFieldView;
    private EditText et_veh_regNo;
    private RadioGroup rg_veh_type;
    private CheckBox cb_visitor;
    private AutoCompleteTextView at_vehicle_company;
    private Button btn_save_entry;
    private TextInputLayout tl_vehicle_company;
    private TextInputLayout tl_vehicle_regNo;
    private ArrayAdapter<Company> companyArrayAdapter;
    private List<Company> companyList;
    /**
     * The one live Firestore company listener; getCompanies removes it before attaching a new one,
     * so only the current area is watched.
     */
    private ListenerRegistration companyListener;
    /**
     * True when the area's query holds exactly one document and that document carries "pp", in
     * which case the company field stays hidden and only the visitor option remains.
     */
    private boolean onlyPayAndPark;
    /**
     * Count of ADDED non-"pp" company documents; it is reset to 0 by initAreas and by area
     * selection, never inside getCompanies, so callers must reset it before a new area loads.
     */
    private int noOfCompanies;
    /**
     * A Company with a null key means nothing is selected; showSlotsCount relies on that to skip
     * the count.
     */
    private Company selectedCompany;
    private AutoCompleteTextView at_vehicle_area;
    private TextInputLayout tl_vehicle_area;
    private ArrayAdapter<Area> areaArrayAdapter;
    private List<Area> areaList;
    private Area selectedArea;
    /**
     * The company whose document has "pp"; selected when the visitor checkbox is ticked, and
     * replaced by an empty Company when that document is removed.
     */
    private Company payAndParking;
    /**
     * Host callback that displays the free-slot count; an empty string clears the display.
     */
    private OnCountUpdateListener onCountUpdateListener;
    private OnEntryExitVehicleListener onEntryExitVehicleListener;
    /**
     * Photos for the current entry; each value is either a local file path or, if it contains
     * "http", a remote URL that is not queued for upload.
     */
    private ArrayList<ImagePath> imgList;
    private ImageAdapter imageAdapter;
    private GetPrintDataListener getPrintDataListener;
    ImageView img_btn;
    RecyclerView recycleList; //recycler view to show selected images
    private ImageView entry_clear;
    /**
     * Request code shared by the camera launch, the photo broadcast filter and onActivityResult.
     */
    private static final int IMAGE_REQUEST_CODE = 1000;
    private ProgressDialog progressDialog;
    private List<ListenerRegistration> listenerRegistrationList;
    /**
     * Listens for the app's PHOTO_TAKEN broadcast; registered in initializeGUI and unregistered in
     * onDestroyView.
     */
    private BroadcastReceiver photoTakenReciever;


    /**
     * Implemented by the host activity to show the free-slot count for the selected company and
     * vehicle type.
     */
    public interface OnCountUpdateListener{
        void updateCount(String count);
    }

    /**
     * Prepares the built-in printer early, but only on the device whose name matches "V1s-GSUNMI",
     * so the entry slip can later be sent to it as raw bytes.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // code to initialize
        if(new Common().getDeviceName().equalsIgnoreCase("V1s-GSUNMI")){
            AidlUtil.getInstance().initPrinter();
        }
    }

    /**
     * Builds the views, then registers for login-preference changes; onDestroyView undoes the
     * registration with the same preference file.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.entry, container, false);
        initializeGUI(v);
        getActivity().getSharedPreferences(Global.LOGIN_SP, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clear asks for confirmation before discarding photos; the camera result is matched by
     * IMAGE_REQUEST_CODE in photoTakenReciever and onActivityResult.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.entry_clear:
                showConfirmationDialog(getActivity()); // show already captured data will deleted message
                break;
            case R.id.btn_save_entry:
                saveParkingEntry();
                break;
            case R.id.img_btn:
                new Common().dispatchTakePictureIntent(getActivity(),IMAGE_REQUEST_CODE);
                break;
        }

    }

    /**
     * Validates, checks cached slot availability, then looks for an open entry with the same type
     * and registration before writing anything. Every write, print and upload happens inside the
     * query callback, so nothing is stored when a duplicate exists.
     */
    private void saveParkingEntry() {
        Context context = getActivity();
        // Runs before the progress dialog is shown, so a failed check leaves no dialog to dismiss.
        if(!validate()){
            return; // if validation gets false return back and close method
        }

        // Not cancelable; it is dismissed on a full lot, on either query outcome, or skipped by
        // dismissProgressDialog once the activity is gone.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Saving..");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The checked button's tag, "2" or "4", is the vehicle type used for the slot check, the
        // stored typ, the regTyp key and the local slot update.
        RadioButton selectedVehicleType=(RadioButton) rg_veh_type.findViewById(rg_veh_type.getCheckedRadioButtonId());
        String strRadioTag=selectedVehicleType.getTag().toString();
        Boolean isSlotFull = false;

        // Uses the fs value cached when the company listener last fired, not a fresh read; a tag
        // other than "2" or "4" skips the check.
        if(strRadioTag.equalsIgnoreCase("2")){
            if(selectedCompany.getTwoWheeler().getFs()==0){
                isSlotFull=true;
            }
        }else if(strRadioTag.equalsIgnoreCase("4")){
            if(selectedCompany.getFourWheeler().getFs()==0){
                isSlotFull=true;
            }
        }

        if(isSlotFull){
            Common.showAlertDialog(getActivity(),"Parking slots were full...");
            dismissProgressDialog();
            return;
        }

        // Removes every whitespace run, so "KA 01 AB 1234 " becomes "KA01AB1234"; the stored reg
        // is upper-cased later, while regTyp and the print map use this value as typed.
        String strRegNo=et_veh_regNo.getText().toString().trim().replaceAll("\\s+","");

        // save here
        long in= System.currentTimeMillis();

        // The same in_obj map is placed in both the Firestore and the realtime records, so both
        // hold identical entry time and device details.
        Map<String, Object> in_obj = new HashMap<>();
        in_obj.put("dt", in);
        in_obj.put("dId", loginSp.getString("uuid", ""));
        in_obj.put("dNm", loginSp.getString("device_name", ""));

        // Full Firestore record; e is written as 0 for a new entry.
        Map<String, Object> parking_History_map = new HashMap<>();
        parking_History_map.put("reg", strRegNo.toUpperCase());
        parking_History_map.put("bId", loginSp.getString(Global.BIZ_ID,""));
        parking_History_map.put("gId", loginSp.getString(Global.GROUP_ID,""));
        parking_History_map.put("aId", selectedArea.getKey());
        parking_History_map.put("aNm", selectedArea.getNm());
        parking_History_map.put("cId", selectedCompany.getKey());
        parking_History_map.put("cNm", selectedCompany.getNm());
        parking_History_map.put("ch",selectedCompany.isCh());
        parking_History_map.put("typ", Integer.valueOf(selectedVehicleType.getTag().toString()));
        parking_History_map.put("in", in_obj);
        parking_History_map.put("e", 0);


        // Duplicate key made from type and registration: tag "4" and "1234" give "4W#1234"; the
        // realtime query below matches on exactly this string.
        String regTyp=strRadioTag.concat("W").concat("#").concat(strRegNo);
        // Smaller realtime record; the business and group ids are part of its path, so they are
        // not repeated as fields.
        Map<String, Object> parkingHistoryTemp_Map = new HashMap<>();
        parkingHistoryTemp_Map.put("reg", strRegNo.toUpperCase());
        parkingHistoryTemp_Map.put("regTyp", regTyp);
        parkingHistoryTemp_Map.put("aId", selectedArea.getKey());
        parkingHistoryTemp_Map.put("cId", selectedCompany.getKey());
        parkingHistoryTemp_Map.put("ch",selectedCompany.isCh());
        parkingHistoryTemp_Map.put("typ", Integer.valueOf(selectedVehicleType.getTag().toString()));
        parkingHistoryTemp_Map.put("in", in_obj);


        // print entry slip
        Map<String, Object> printingMap=new HashMap<>();
        printingMap.put("reg", strRegNo);
        printingMap.put("in", in);
        printingMap.put("cNm", selectedCompany.getNm());
        printingMap.put("typ", Integer.valueOf(selectedVehicleType.getTag().toString()));
        printingMap.put("aId", selectedArea.getKey());
        printingMap.put("ch",selectedCompany.isCh());

        // add custom field data values to map

        parking_History_map.putAll(customFieldView.getCustomFieldData());


        // saving data to firebase
        CollectionReference parkingHistoryDoc = PersistentDatabase.getFirestoreDatabase().collection("parkingHistory");
        // Path is parkingTempHis/<bizId>/<groupId>; keepSynced keeps this node cached locally so
        // the single-value query can answer from current data.
        DatabaseReference databaseReference = PersistentDatabase.getDatabase().getReference("parkingTempHis").child(loginSp.getString(Global.BIZ_ID, "")).child(loginSp.getString(Global.GROUP_ID, ""));
        databaseReference.keepSynced(true);

        // Disabled while the query is pending to stop double saves; re-enabled on a duplicate, on
        // cancellation, or by clearForm after a successful save.
        btn_save_entry.setEnabled(false);
        // limitToLast(1) is enough because only the existence of a match matters.
        databaseReference.orderByChild("regTyp").equalTo(regTyp).limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                dismissProgressDialog();
                // A match means this vehicle already has an open entry. The field is switched from
                // numbers-only to capital letters and digits so the full registration can be
                // typed, and clearForm switches it back.
                if(dataSnapshot.exists()){
                    tl_vehicle_regNo.setErrorEnabled(true);
                    tl_vehicle_regNo.setError("This Reg no already exists,provide complete reg number..!");
                    et_veh_regNo.setFilters(new InputFilter[]{Common.getCapsTextNumFilter()});
                    et_veh_regNo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS); // alow capital letters and number
                    btn_save_entry.setEnabled(true);

                }else {
                    // update available slots in local db
                    String parkingHistoryKey=parkingHistoryDoc.document().getId();
                    // Neither write is awaited; the flow continues to printing and photo queuing
                    // without a completion callback.
                    parkingHistoryDoc.document(parkingHistoryKey).set(parking_History_map, SetOptions.merge());
                    databaseReference.child(parkingHistoryKey).updateChildren(parkingHistoryTemp_Map);
                    // Records the occupied slot locally for this company, area and vehicle type.
                    new ParkingDb(context).updateSlotsAvailable(true, selectedCompany.getKey(), selectedArea.getKey(), strRadioTag, 1);

                    // print entry slip for chargeable company
                    if(selectedCompany.isCh()){
                        PrintingUtils printingUtils=new PrintingUtils(context);
                        byte[] printerData = printingUtils.entryReceiptFormat(printingMap, selectedCompany.getKey(),parkingHistoryKey,customFieldView.getPrintingFieldsData());
                        if(new Common().getDeviceName().equalsIgnoreCase("V1s-GSUNMI")){
                            // when using gsunmi device
                            AidlUtil.getInstance().sendRawData(printerData);
                        }else if(new Common().getDeviceName().equalsIgnoreCase("TPS900Balps")){
                            getPrintDataListener.getEntryPrintData(printingMap,selectedCompany.getKey(),parkingHistoryKey,customFieldView.getPrintingFieldsData());
                        }
                        else {
                            printingUtils.printEntrySlip(printerData);
                        }

                    }

                    // queue images for upload
                    FirebaseImagePath database = new FirebaseImagePath(context);

                    // The image database stays open for the whole loop and is closed before the
                    // upload is started.
                    database.open();
                    // For business "b1", group "g1" and key "k9" this gives "b1/g1/parking/k9/".
                    String storagePath=loginSp.getString(Global.BIZ_ID, "")+"/"+
                            loginSp.getString(Global.GROUP_ID, "") + "/parking/" + parkingHistoryKey + "/";

                    for (int i = 0; i < imgList.size(); i++) {
                        ImagePath imagePath=new ImagePath();

                        if(!imgList.get(i).getVal().contains("http")){// only local images are queued
                            imagePath.setStoragePath(storagePath);
                            imagePath.setHisKey(parkingHistoryKey);
                            imagePath.setKey(imgList.get(i).getKey());
                            imagePath.setLocalPath(imgList.get(i).getVal());
                            imagePath.setDatabaseCollNm("parkingHistory");
                            saveDataToSQLiteDatabase(imagePath, database);
                        }
                    }

                    database.close();
                    // Starts uploading whatever is queued, including rows just added above.
                    Common.uploadImages(context);

                    if (new Common().getDeviceName().equalsIgnoreCase("V1s-GSUNMI")) {
                        // Sent only on the "V1s-GSUNMI" device, through the host activity.
                        onEntryExitVehicleListener.sendBleData("A"); // send ascii A value
                    }
                    clearForm();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgressDialog();
                btn_save_entry.setEnabled(true);
                Toast.makeText(context, "Error in saving data..", Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * The query callback can arrive after the activity has finished; dismissing then is skipped.
     */
    private void dismissProgressDialog() {
        // skip if the activity is gone
        if(getActivity()==null || getActivity().isFinishing() || getActivity().isDestroyed()){
            return;
        }
        if(progressDialog!=null &&  progressDialog.isShowing()){
            progressDialog.dismiss();
        }

    }




    /**
     * Writes a queue row for one photo and, if the row id is positive, a second row pointing that
     * id at the record path. For business "b1", group "g1", history key "k9" and image key "0" the
     * path is "parkingHistory/b1/g1/k9/img/0". Any exception is only printed, so a photo that
     * fails to queue is silently dropped.
     */
    private void saveDataToSQLiteDatabase(ImagePath imagePath, FirebaseImagePath database) {
        try {

            String path="parkingHistory/"+loginSp.getString(Global.BIZ_ID, "") +"/"+
                    loginSp.getString(Global.GROUP_ID, "")+"/"+imagePath.getHisKey()+"/"+"img"+"/"+imagePath.getKey();

            long id=database.createEntry(imagePath);

            if (id > 0) {
                ImagePath imagePathRef= new ImagePath();
                imagePathRef.setRowId(id+"");
                imagePathRef.setDatabasePath(path);
                long id_ref= database.createEntryRef(imagePathRef);
                Log.v("DataRef",id_ref+"");
            }

        } catch (Exception e) {
            String error = e.toString();
            System.out.println("MaterialInActivity  Error  " + error);
        }

    }

    /**
     * Every check runs and adds its result instead of returning early, so all invalid fields show
     * their errors in one pass; the form is valid only if no result is false.
     */
    private boolean validate(){
        List<Boolean> validationList = new ArrayList<>();
        // The area is required only when the area chooser is shown, that is, when more than one
        // area is configured.
        if(tl_vehicle_area.getVisibility()==View.VISIBLE){
            if(at_vehicle_area.getText().toString().trim().isEmpty()){
                tl_vehicle_area.setErrorEnabled(true);
                tl_vehicle_area.setError("Select Area...");
                validationList.add(false);
            }else {
                validationList.add(true);
                tl_vehicle_area.setErrorEnabled(false);
                tl_vehicle_area.setError(null);
            }
        }

        // Company is required only when not a visitor and the company field is visible; otherwise
        // any earlier error is cleared.
        if(!cb_visitor.isChecked() && tl_vehicle_company.getVisibility()==View.VISIBLE && at_vehicle_company.getText().toString().trim().isEmpty()){
            tl_vehicle_company.setErrorEnabled(true);
            tl_vehicle_company.setError("Select Company...");
            validationList.add(false);
        }else {
            tl_vehicle_company.setError(null);
            tl_vehicle_company.setErrorEnabled(false);
            validationList.add(true);

        }
        // Company field hidden with the visitor box shown but unticked, as in a pay-and-park-only
        // area, means the user must tick Visitor.
        if(tl_vehicle_company.getVisibility()==View.GONE && cb_visitor.getVisibility()==View.VISIBLE && !cb_visitor.isChecked()){
            validationList.add(false);
            Toast.makeText(getActivity(),"Select Visitor checkbox...",Toast.LENGTH_SHORT).show();
        }

        if(et_veh_regNo.getText().toString().trim().isEmpty()){
            tl_vehicle_regNo.setErrorEnabled(true);
            tl_vehicle_regNo.setError("Enter Vehicle Reg.No..");
            validationList.add(false);
        }else {
            tl_vehicle_regNo.setError(null);
            tl_vehicle_regNo.setErrorEnabled(false);
            validationList.add(true);

        }

        validationList.add(customFieldView.validateFields());
        return !validationList.contains(false);
    }

    public void getRecordedVehicle(RecordedVehicle recordedVehicle) {
        // nothing to do here

    }

    /**
     * Order matters: loginSp and the company, visitor and area views, lists and adapters must
     * exist before initAreas, because initAreas reads them and may start the company listener.
     * checkVehicleType needs rg_veh_type.
     */
    protected void initializeGUI(View v) {
        loginSp = getActivity().getSharedPreferences(Global.LOGIN_SP, Context.MODE_PRIVATE);
        bluetoothSp = getActivity().getSharedPreferences(Global.BLUETOOTH_SP, Context.MODE_PRIVATE);
        LinearLayout ll_dynamic_fields=v.findViewById(R.id.ll_dynamic_fields);
        customFieldView = new CustomFieldView(getActivity(),ll_dynamic_fields,"parking");

        entry_clear=v.findViewById(R.id.entry_clear);
        entry_clear.setOnClickListener(this);
        btn_save_entry=v.findViewById(R.id.btn_save_entry);
        btn_save_entry.setOnClickListener(this); // set onclick on save button

        img_btn=v.findViewById(R.id.img_btn);
        img_btn.setOnClickListener(this);

        rg_veh_type=v.findViewById(R.id.rg_veh_type);

        // Starts numeric; a duplicate hit widens it to caps text and clearForm narrows it again.
        et_veh_regNo=v.findViewById(R.id.et_veh_regNo); // regNo starts as numbers only
        et_veh_regNo.setInputType(InputType.TYPE_CLASS_NUMBER);


        // code for select image
        recycleList= v.findViewById(R.id.recycleList);

        // Photo thumbnails are shown four per row.
        GridLayoutManager gridLayoutManager =new GridLayoutManager(getActivity(),4);
        recycleList.setLayoutManager(gridLayoutManager);

        imgList=new ArrayList<>();
        imageAdapter=new ImageAdapter(getActivity(),imgList);
        recycleList.setAdapter(imageAdapter);

        tl_vehicle_company=v.findViewById(R.id.tl_veh_company);
        at_vehicle_company=v.findViewById(R.id.atv_veh_company);

        tl_vehicle_regNo=v.findViewById(R.id.tl_veh_regNo);

        companyList=new ArrayList<>();
        selectedCompany=new Company();
        payAndParking=new Company();
        listenerRegistrationList=new ArrayList<>();

        // ArrayAdapter shows each Company through its toString.
        companyArrayAdapter=new ArrayAdapter<Company>(getActivity(), android.R.layout.simple_spinner_dropdown_item, companyList);
        at_vehicle_company.setAdapter(companyArrayAdapter);
        at_vehicle_company.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                ((AutoCompleteTextView)v).showDropDown(); // show drop down options
                return false;
            }
        });

        at_vehicle_company.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads through the adapter so the position matches the list as currently shown.
                selectedCompany = companyArrayAdapter.getItem(position);
                showSlotsCount();
            }
        });




        areaList=new ArrayList<>();
        selectedArea=new Area();

        cb_visitor=v.findViewById(R.id.cb_visitor);
        cb_visitor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Ticked: the company field is hidden and the pay-and-park company is selected.
                // Unticked: the field's visibility is restored, several companies clear the
                // selection, and exactly one company is reselected with its count.
                if(isChecked){
                    tl_vehicle_company.setVisibility(View.GONE);
                    selectedCompany=payAndParking;
                    showSlotsCount();
                }else {
                    if(onlyPayAndPark){
                        tl_vehicle_company.setVisibility(View.GONE); // hide textinputlayout if there is only one company that is pay and park
                    }else {
                        tl_vehicle_company.setVisibility(View.VISIBLE);
                    }

                    if(noOfCompanies>1){
                        selectedCompany = new Company();
                        onCountUpdateListener.updateCount("");
                    }else if(noOfCompanies==1&&companyList.size()>0){
                        // show selected company and slots information
                        selectedCompany=companyList.get(0);
                        RadioButton selectedVehicleType=(RadioButton) rg_veh_type.findViewById(rg_veh_type.getCheckedRadioButtonId());
                        String strRadioTag=selectedVehicleType.getTag().toString();
                        ParkingSlots slots;
                        if(strRadioTag.equalsIgnoreCase("2")){
                            slots=selectedCompany.getTwoWheeler();
                        }else {
                            slots=selectedCompany.getFourWheeler();
                        }
                        onCountUpdateListener.updateCount(String.valueOf(slots.getFs()));
                        at_vehicle_company.setText(selectedCompany.getNm());
                    }

                }

            }
        });

        rg_veh_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Refreshes the displayed count for the newly chosen vehicle type.
                showSlotsCount();
            }
        });


        at_vehicle_area = v.findViewById(R.id.atv_veh_area);
        tl_vehicle_area = v.findViewById(R.id.tl_veh_area);

        // Creates the area dropdown when several areas exist, or loads the single area's companies
        // directly.
        initAreas();
        at_vehicle_area.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((AutoCompleteTextView) v).showDropDown(); // show drop down options
                return false;
            }
        });

        at_vehicle_area.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The whole company state is reset before getCompanies, because its listener adds
                // to noOfCompanies and fills companyList for the new area.
                selectedArea=areaList.get(position);
                String areaKey = areaList.get(position).getKey();

                cb_visitor.setVisibility(View.GONE);
                cb_visitor.setChecked(false);

                onlyPayAndPark=false;
                noOfCompanies=0;

                at_vehicle_company.getText().clear();
                selectedCompany = new Company();
                onCountUpdateListener.updateCount("");

                getCompanies(areaKey);
            }
        });

        checkVehicleType();

        photoTakenReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getIntExtra defaults to 0, so a broadcast without a matching requestCode is
                // ignored.
                if (intent.getIntExtra("requestCode", 0) == IMAGE_REQUEST_CODE) {


                    if (intent.getStringExtra("path") != null) {
                        String fileName = intent.getStringExtra("path");
                        File file = new File(intent.getStringExtra("path"));
                        if (file.exists()) {

                            // Keys photos added by broadcast with the current time in
                            // milliseconds; onActivityResult numbers its photos instead.
                            imgList.add(new ImagePath(String.valueOf(System.currentTimeMillis()), fileName));
                            imageAdapter.notifyDataSetChanged();


                        } else {
                            Toast.makeText(getActivity(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();

                        }

                    }
                }
            }
        };

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(getActivity(), photoTakenReciever, new IntentFilter("versionx.parking.PHOTO_TAKEN"), ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    /**
     * Each "area_keys" entry is "key#name" and must contain '#': "a1#North" gives key "a1" and
     * name "North". With one entry, that area is selected and its companies are loaded with the
     * chooser hidden. With several entries, areaList is filled and the chooser is shown. With
     * none, nothing is loaded and the chooser is hidden.
     */
    private void initAreas() {
        Set<String> openAreaKeys=loginSp.getStringSet("area_keys",new HashSet<String>());


        cb_visitor.setVisibility(View.GONE);
        cb_visitor.setChecked(false);

        at_vehicle_company.getText().clear();
        selectedCompany = new Company();
        // Clears the host's count display; onAttach must already have set this listener, since
        // this runs during onCreateView.
        onCountUpdateListener.updateCount("");

        onlyPayAndPark=false;
        noOfCompanies=0;


        if(openAreaKeys.size()==1){
            // only one area, load its companies directly
            String areaNameKey = openAreaKeys.iterator().next();
            String[] areaParts = areaNameKey.split("#");
            String area_key = areaParts[0];
            String area_name = areaParts[1];

            selectedArea = new Area(area_name, area_key);
            getCompanies(area_key);
        }else {
            // Appends to areaList, so callers must clear it first, as onSharedPreferenceChanged
            // does.
            for (String areaKey:openAreaKeys){
                String[] areaKeys=areaKey.split("#");
                String id=areaKeys[0];
                String nm=areaKeys[1];
                areaList.add(new Area(nm,id));
            }
        }
        if (openAreaKeys.size()>1) {
            tl_vehicle_area.setVisibility(View.VISIBLE);

            areaArrayAdapter = new ArrayAdapter<Area>(getActivity(), android.R.layout.simple_spinner_dropdown_item, areaList);
            at_vehicle_area.setAdapter(areaArrayAdapter);
        }else {
            tl_vehicle_area.setVisibility(View.GONE);
        }

    }

    /**
     * Shows fs for the checked type, for example "5" when five slots are free; with no company
     * selected (null key) the display is left unchanged.
     */
    private void showSlotsCount() {
        View selectedVehicleType=rg_veh_type.findViewById(rg_veh_type.getCheckedRadioButtonId());
        String strRadioTag=selectedVehicleType.getTag().toString();
        ParkingSlots slots;
        if (selectedCompany.getKey()!=null) {

            if(strRadioTag.equalsIgnoreCase("2")){
                slots=selectedCompany.getTwoWheeler();
            }else {
                slots=selectedCompany.getFourWheeler();
            }
            onCountUpdateListener.updateCount(String.valueOf(slots.getFs()));
        }

    }


    /**
     * Undoes the registrations made in onCreateView, initializeGUI and getCompanies.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        for(ListenerRegistration registration:listenerRegistrationList){
            registration.remove();
        }
        // Stops Firestore callbacks that would otherwise keep updating views that no longer exist.
        if (companyListener != null)
            companyListener.remove();

        customFieldView.removeListeners();

        getActivity().getSharedPreferences(Global.LOGIN_SP, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        if (photoTakenReciever != null)
            getActivity().unregisterReceiver(photoTakenReciever);


    }



    /**
     * Resets the form after a save or on Clear. The company selection is cleared only when several
     * companies or areas exist, so a single auto-selected company stays chosen. Photo files are
     * not deleted here; Clear deletes them first, and saved ones are queued for upload.
     */
    private void clearForm() {
        et_veh_regNo.getText().clear();
        customFieldView.clearFields();

        // With a single area and a single company the selection and count are kept for the next
        // entry.
        if(companyList.size()>1||tl_vehicle_area.getVisibility()==View.VISIBLE){
            selectedCompany=new Company();
            at_vehicle_company.getText().clear();
            onCountUpdateListener.updateCount("");
        }

        et_veh_regNo.setInputType(InputType.TYPE_CLASS_NUMBER); // number only
        btn_save_entry.setEnabled(true);

        if(tl_vehicle_area.getVisibility()==View.VISIBLE){
            at_vehicle_area.getText().clear();
            selectedArea=new Area();
        }

        if(imgList!=null){
            imgList.clear(); // clear images
            imageAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Each cast runs in turn; the first failure skips the remaining ones and leaves them null.
     * initAreas calls onCountUpdateListener during view creation, so the host must implement all
     * three interfaces.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.onCountUpdateListener = (OnCountUpdateListener) context;
            this.onEntryExitVehicleListener= (OnEntryExitVehicleListener) context;
            this.getPrintDataListener=(GetPrintDataListener) context;
        } catch (ClassCastException castException) {
            // The context does not implement the listener.
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
        // initAreas appends to areaList, so the list is cleared first to avoid duplicate areas.
        if(key.equalsIgnoreCase("area_keys")){
            areaList.clear();
            initAreas();


        }else if(key.equalsIgnoreCase("two_wheeler")||key.equalsIgnoreCase("four_wheeler")){
            checkVehicleType();
        }
    }

    /**
     * Both types enabled: the radio group is shown for the user to choose. One enabled: that
     * button is checked and the group is hidden. Neither: the group is hidden and the current
     * check is left as it was.
     */
    private void checkVehicleType() {
        if(loginSp.getBoolean("two_wheeler",false)&&loginSp.getBoolean("four_wheeler",false)){
            rg_veh_type.setVisibility(View.VISIBLE);
        }else {
            if(loginSp.getBoolean("two_wheeler",false)){
                RadioButton radioButton=(RadioButton) rg_veh_type.findViewById(R.id.rb_two_wheeler);
                radioButton.setChecked(true);
            }
            if(loginSp.getBoolean("four_wheeler",false)){
                RadioButton radioButton=(RadioButton) rg_veh_type.findViewById(R.id.rb_four_wheeler);
                radioButton.setChecked(true);

            }
            rg_veh_type.setVisibility(View.GONE);
        }

    }

    /**
     * The random document() only supplies its parent, the parkingConfig collection. The query
     * matches companies whose area.<areaKey>.act is true. On each snapshot, one pass over the
     * changes counts companies and detects pay-and-park. A second pass applies every change, and
     * then the company field's visibility is set.
     */
    private void getCompanies(String areaKey) {
        DocumentReference documentReference = PersistentDatabase.getFirestoreDatabase().collection("parkingConfig").document();
        Context context = getActivity();
        // Clears the previous area's companies; Firestore then reports every current match as
        // ADDED in the first snapshot.
        companyList.clear();
        at_vehicle_company.getText().clear();
        if (companyListener != null)
            companyListener.remove();
        companyListener = documentReference.getParent().whereEqualTo(FieldPath.of("area",areaKey, "act"), true).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {
                // On error the snapshot is skipped after logging; the form keeps whatever company
                // state it had.
                if (e != null) {
                    Log.w(TAG, "listen:error", e);
                    return;
                }

                for (DocumentChange dc : value.getDocumentChanges()) {
                    switch (dc.getType()) {
                        case ADDED:
                            // check for pay and park

                            if(value.size()==1&&dc.getDocument().contains("pp")){
                                onlyPayAndPark =true;
                                // only pay and park, company field gets hidden
                            }else if(dc.getDocument().contains("pp")){
                                // pay and park is handled in setCompanies
                            }
                            else {
                                // increment number of companies
                                noOfCompanies=noOfCompanies+1;
                                onlyPayAndPark =false;
                            }
                            break;
                    }

                }

                for(DocumentChange dc : value.getDocumentChanges()) {

                    // Receives the final count from the first pass, so every change in this
                    // snapshot sees the same total.
                    setCompanies(dc.getDocument(),dc,context,areaKey,noOfCompanies);

                }

                if(onlyPayAndPark){
                    tl_vehicle_company.setVisibility(View.GONE); // hide vehicle company textlayout obj.
                }else if(noOfCompanies>1&&!cb_visitor.isChecked()){
                    tl_vehicle_company.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * Turns one changed document into a Company. Its slot counts come from area.<areaKey>.2w.fs
     * and 4w.fs via toString and Integer.valueOf, so both fields must exist and hold whole
     * numbers, for example a stored 12 becomes "12" and then 12. The "pp" document updates the
     * visitor option; all others update companyList.
     */
    private void setCompanies(DocumentSnapshot documentSnapshot, DocumentChange documentChange, Context context, String areaKey, int noCompanies) {
        Company company = new Company();
        company.setCompanySnap(documentSnapshot);
        company.setKey(documentSnapshot.getId());
        company.setNm(documentSnapshot.getString("nm"));

        // ch is set only when present, so otherwise the Company keeps its default.
        if (documentSnapshot.contains("ch"))
            company.setCh(documentSnapshot.getBoolean("ch"));

        ParkingSlots twoWheelerSlots = new ParkingSlots();
        twoWheelerSlots.setFs(Integer.valueOf(documentSnapshot.get(FieldPath.of("area", areaKey,"2w", "fs")).toString()));
        ParkingSlots fourWheelerSlots = new ParkingSlots();
        fourWheelerSlots.setFs(Integer.valueOf(documentSnapshot.get(FieldPath.of("area", areaKey,"4w", "fs")).toString()));


        company.setFourWheeler(fourWheelerSlots);
        company.setTwoWheeler(twoWheelerSlots);

        if(documentSnapshot.contains("pp")){
            // pay and park checkbox
            if(documentChange.getType()!=DocumentChange.Type.REMOVED){
                // added modified
                payAndParking=company;
                cb_visitor.setVisibility(View.VISIBLE);
                if(cb_visitor.isChecked()){
                    selectedCompany=payAndParking;
                    RadioButton selectedVehicleType=(RadioButton) rg_veh_type.findViewById(rg_veh_type.getCheckedRadioButtonId());
                    String strRadioTag=selectedVehicleType.getTag().toString();
                    ParkingSlots slots;
                    if(strRadioTag.equalsIgnoreCase("2")){
                        slots=selectedCompany.getTwoWheeler();
                    }else {
                        slots=selectedCompany.getFourWheeler();
                    }
                    onCountUpdateListener.updateCount(String.valueOf(slots.getFs()));
                }
            }else {
                payAndParking=new Company(); // instantiate new company
                cb_visitor.setVisibility(View.GONE);
            }
        }else {

            // regular companies
            switch (documentChange.getType()) {
                case ADDED:
                    companyList.add(company);
                    break;
                case MODIFIED:
                    for (int i = 0; i < companyList.size(); i++) {
                        // search whether list contains or not
                        if ((companyList.get(i)).getKey().equalsIgnoreCase(company.getKey())) {
                            companyList.set(i, company);
                            break;
                        }
                    }
                    break;
                case REMOVED:
                    for (int i = 0; i < companyList.size(); i++) {
                        // search whether list contains or not
                        if ((companyList.get(i)).getKey().equalsIgnoreCase(company.getKey())) {
                            companyList.remove(i);
                            break;
                        }
                    }
                    break;

            }

            // A new adapter is built over the same list after each change, so the dropdown
            // reflects the update.
            companyArrayAdapter = new ArrayAdapter<Company>(context, android.R.layout.simple_spinner_dropdown_item, companyList);
            at_vehicle_company.setAdapter(companyArrayAdapter);
            companyArrayAdapter.notifyDataSetChanged();

            // Because && binds tighter than ||, the area-visibility test applies only to MODIFIED;
            // an ADDED change with exactly one company always auto-selects it, shows its count and
            // name, and hides the company field.
            if(((documentChange.getType()==DocumentChange.Type.ADDED)&&noCompanies==1)||((documentChange.getType()==DocumentChange.Type.MODIFIED)&&noCompanies==1) && tl_vehicle_area.getVisibility()==View.GONE){

                // show selected company and slots information
                selectedCompany=company;

                RadioButton selectedVehicleType=(RadioButton) rg_veh_type.findViewById(rg_veh_type.getCheckedRadioButtonId());
                String strRadioTag=selectedVehicleType.getTag().toString();
                ParkingSlots slots;
                if(strRadioTag.equalsIgnoreCase("2")){
                    slots=selectedCompany.getTwoWheeler();
                }else {
                    slots=selectedCompany.getFourWheeler();
                }
                onCountUpdateListener.updateCount(String.valueOf(slots.getFs()));
                at_vehicle_company.setText(selectedCompany.getNm());
                tl_vehicle_company.setVisibility(View.GONE);

            }



        }



    }

    /**
     * Adds a camera result to the photo list with a sequential key: an empty list gives "0", and a
     * last key of "3" gives "4", which requires the last key to parse as an int.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (requestCode == IMAGE_REQUEST_CODE && data != null) {
            if (data.getStringExtra("path") != null) {
                String fileName = data.getStringExtra("path");
                File file = new File(data.getStringExtra("path"));
                if (file.exists()) {
                    String imageKey;
                    if(imgList.size()==0){
                        imageKey="0";
                    }else {
                        imageKey=String.valueOf(Integer.valueOf(imgList.get(imgList.size()-1).getKey())+1);
                    }

                    imgList.add(new ImagePath(imageKey, fileName));
                    imageAdapter.notifyDataSetChanged();

                } else {
                    Toast.makeText(getActivity(), "Something went wrong! try again", Toast.LENGTH_SHORT).show();

                }

            }
        }

    }



    /**
     * Passes a new file path named from the current time with ".jpg" as the "path" extra, then
     * opens the camera screen for a result.
     */
    private void dispatchTakePictureIntent(int requestCode) {
        Intent intent = new Intent(getActivity(), CameraActivity.class);

        if (requestCode ==IMAGE_REQUEST_CODE) {
            intent.putExtra("path", new Common().createFileFolder(new Date().getTime()+".jpg"));
        }

        startActivityForResult(intent, requestCode);

    }


    @Override
    public void onResume() {
        super.onResume();
        Log.v("EntryFragment", "OnResumeView");
        // Checked on every resume from API 23 on; if storage or camera access is missing, a wider
        // set is requested, including phone, Bluetooth and location, with request code 1.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED
                || getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED
                || getActivity().checkSelfPermission(Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED))
        {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                    , Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CALL_PHONE,Manifest.permission.CAMERA,
                    Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_ADMIN,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v("EntryFragment", "OnPause");
    }



    /**
     * Yes deletes each listed photo file through Common.deleteImages and then resets the form; No
     * only closes the dialog.
     */
    private void showConfirmationDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Clear Form")
                .setMessage("Are you sure?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(imgList!=null){
                            if(imgList.size()>0){
                                for(int i=0;i<imgList.size();i++){
                                    Common.deleteImages(imgList.get(i).getVal());
                                }
                            }
                        }
                        clearForm(); // clearing form here
                    }})
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
