/*
 * Provides a form for logging a parked vehicle, made of a registration number, custom fields built
 * by CustomFieldView under "parkingLog", and photos shown in a four-column grid. Photo paths
 * arrive through a "versionx.parking.PHOTO_TAKEN" broadcast carrying request code 3000. Saving
 * validates the form, then writes a Firestore document with a generated id to the "parkingLog"
 * collection. Each local photo is queued in the FirebaseImagePath store with storage and database
 * paths under that id. The upload is then started and the form cleared. The clear icon asks for
 * confirmation, deletes the photo files and empties the form.
 */
package versionx.parking.Fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.CollectionReference;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import versionx.parking.Adapter.ImageAdapter;
import versionx.parking.CustomControls.CustomFieldView;
import versionx.parking.GetterSetter.ImagePath;
import versionx.parking.OfflineDataBase.FirebaseImagePath;
import versionx.parking.R;
import versionx.parking.Util.Common;
import versionx.parking.Util.Global;
import versionx.parking.Util.PersistentDatabase;

/**
 * A simple {@link Fragment} subclass.
 */
public class ParkedVehicleLogFragment extends Fragment implements View.OnClickListener {
    /**
     * Distinguishes this form's photos from other screens listening to the same broadcast, such as
     * the fast-track list with code 2000.
     */
    private static final int IMAGE_REQUEST_CODE = 3000;
    private TextInputEditText et_veh_regNo;
    private Button btn_save_entry;
    private ImageView iv_form_clear, iv_add_image;
    private TextInputLayout tl_veh_regNo;
    private CustomFieldView customFieldView;
    private LinearLayout ll_custom_fields;
    private ArrayList<ImagePath> imgList;
    private RecyclerView rv_img_list;
    private ImageAdapter imageAdapter;
    private SharedPreferences loginSP;
    private BroadcastReceiver photoTakenReciever;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v= inflater.inflate(R.layout.fragment_parked_vehicle_log, container, false);
        initGUI(v);
        // Registered on each view creation and unregistered in onDestroyView, keeping exactly one
        // receiver per view.
        registerBroadCastReceiver();
        return v;
    }

    private void registerBroadCastReceiver() {
        photoTakenReciever= new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               // A missing "requestCode" defaults to 0, so only broadcasts tagged 3000 with a path
               // are handled.
               if (intent.getIntExtra("requestCode",0)==IMAGE_REQUEST_CODE&&intent.getStringExtra("path")!=null){
                String imgPath=intent.getStringExtra("path");
                if (new File(intent.getStringExtra("path")).exists()){
                    // The key is the current time in milliseconds as text. saveLogEntry reuses it
                    // as the image key in the database path.
                    imgList.add(new ImagePath(String.valueOf(System.currentTimeMillis()), imgPath));
                    imageAdapter.notifyDataSetChanged();
                   }else{
                   Toast.makeText(getActivity(),"Something went wrong! try again",Toast.LENGTH_SHORT).show();
                }
               }
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside the app.
        ContextCompat.registerReceiver(getActivity(), photoTakenReciever, new IntentFilter("versionx.parking.PHOTO_TAKEN"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initGUI(View v) {
        loginSP=getActivity().getSharedPreferences(Global.LOGIN_SP,Context.MODE_PRIVATE);
        iv_form_clear = (ImageView) v.findViewById(R.id.log_entry_clear);
        iv_add_image=(ImageView)v.findViewById(R.id.log_img_btn);
        tl_veh_regNo = ((TextInputLayout) v.findViewById(R.id.log_tl_veh_regNo));
        et_veh_regNo = ((TextInputEditText) v.findViewById(R.id.log_et_veh_regNo));
        // The filter and the caps input type together steer the field toward capital letters and
        // digits.
        et_veh_regNo.setFilters(new InputFilter[]{Common.getCapsTextNumFilter()});
        et_veh_regNo.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        rv_img_list=(RecyclerView)v.findViewById(R.id.log_img_List);
        rv_img_list.setLayoutManager(new GridLayoutManager(getActivity(),4));
        imgList=new ArrayList<>();
        imageAdapter=new ImageAdapter(getActivity(),imgList);
        rv_img_list.setAdapter(imageAdapter);
        btn_save_entry = ((Button) v.findViewById(R.id.log_btn_save_entry));
        ll_custom_fields = ((LinearLayout) v.findViewById(R.id.log_ll_dynamic_fields));
        // Builds the dynamic fields into ll_custom_fields. Its data, validation and clearing are
        // used on save, on validation and on reset.
        customFieldView=new CustomFieldView(getActivity(),ll_custom_fields,"parkingLog");

        iv_form_clear.setOnClickListener(this);
        iv_add_image.setOnClickListener(this);
        btn_save_entry.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.log_btn_save_entry:
                saveLogEntry();
                break;
            case R.id.log_entry_clear:
                showConfirmationDialog(getActivity());
                break;
            case R.id.log_img_btn:
                new Common().dispatchTakePictureIntent(getActivity(),IMAGE_REQUEST_CODE);
                break;
        }
    }

    private void saveLogEntry() {
        // Nothing is written and the form keeps its contents when any check fails.
        if (!validateFields()) {
            return;
        }
        long entryDate=System.currentTimeMillis();
        // All whitespace is removed, and upper case is applied when stored. For example, "ka 01 ab
        // 1234" becomes "KA01AB1234".
        String regNo = et_veh_regNo.getText().toString().trim().replaceAll("\\s+","");
        Map<String, Object> parkingLogData = new HashMap<>();
        parkingLogData.put("reg",regNo.toUpperCase());
        // A missing preference becomes an empty string, which also leaves an empty segment in the
        // storage and database paths below.
        parkingLogData.put("bId", loginSP.getString(Global.BIZ_ID,""));
        parkingLogData.put("gId", loginSP.getString(Global.GROUP_ID,""));
        parkingLogData.put("dt", entryDate);
        parkingLogData.put("dId", loginSP.getString("uuid",""));
        parkingLogData.put("dNm", loginSP.getString("device_name",""));

        // Custom fields are merged after the fixed keys, so a custom field named "reg", "dt" or
        // similar would overwrite that value.
        parkingLogData.putAll(customFieldView.getCustomFieldData());
        CollectionReference userEntries=PersistentDatabase.getFirestoreDatabase().collection("parkingLog");
        // document() generates a new id locally. Reusing that single id keeps the Firestore
        // document and the image paths linked.
        String logId=userEntries.document().getId();
        userEntries.document(logId).set(parkingLogData);
        FirebaseImagePath fip = new FirebaseImagePath(getActivity());
        fip.open();
        // With business "b1", group "g1" and id "x", this gives "b1/g1/parkingLog/x/".
        String storagePath = loginSP.getString(Global.BIZ_ID, "") + "/"
                + loginSP.getString(Global.GROUP_ID, "") + "/parkingLog/"
                + logId + "/";
        for (int i=0;i<imgList.size();i++){
            ImagePath imagePath=new ImagePath();
            // Values containing "http" are skipped, so only local image paths are queued for
            // upload.
            if (!imgList.get(i).getVal().contains("http")){
                imagePath.setStoragePath(storagePath);
                imagePath.setHisKey(logId);
                imagePath.setKey(imgList.get(i).getKey());
                imagePath.setLocalPath(imgList.get(i).getVal());
                imagePath.setDatabaseCollNm("parkingLog");
                saveDataToSQLiteDatabase(imagePath,fip);
            }

        }
        fip.close();
        // Called after the store is closed, so the upload sees all rows written in the loop.
        Common.uploadImages(getActivity());

        clearForm();
    }

    private void saveDataToSQLiteDatabase(ImagePath imagePath,FirebaseImagePath fip) {

        try {
            // For the same example with key "1700", this gives "parkingLog/b1/g1/x/img/1700".
            String databasePath = "parkingLog"
                    + "/" + loginSP.getString(Global.BIZ_ID, "")
                    + "/" + loginSP.getString(Global.GROUP_ID, "")
                    + "/" + imagePath.getHisKey()
                    + "/img/" + imagePath.getKey();
            long rowId = fip.createEntry(imagePath);
            // A reference row linking the new row id to the database path is created only when
            // createEntry returns a positive id.
            if (rowId > 0) {
                ImagePath imagePath1 = new ImagePath();
                imagePath1.setRowId(rowId + "");
                imagePath1.setDatabasePath(databasePath);
                fip.createEntryRef(imagePath1);
            }
        }catch (Exception e){

        }
    }

    private boolean validateFields() {
        boolean valid = true;
        // Every check runs and records its result, so the registration error and any custom field
        // errors show together.
        List<Boolean> vlFields=new ArrayList<>();

        if (et_veh_regNo.getText().toString().trim().isEmpty()) {
            tl_veh_regNo.setErrorEnabled(true);
            tl_veh_regNo.setError("Enter Vehicle Reg.No..");
            vlFields.add(false);
        } else {
            tl_veh_regNo.setError(null);
            tl_veh_regNo.setErrorEnabled(false);
            vlFields.add(true);
        }
        boolean isCstFieldVlid=customFieldView.validateFields();
        vlFields.add(isCstFieldVlid);
        if (vlFields.contains(false)){
            valid=false;
        }


        return valid;
    }

    private void clearForm() {
        et_veh_regNo.getText().clear();
        customFieldView.clearFields();
        // Re-enables the save button whatever its earlier state.
        btn_save_entry.setEnabled(true);
        if (imgList!=null){
            imgList.clear();
            imageAdapter.notifyDataSetChanged();
        }
    }
    private void showConfirmationDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Clear Form")
                .setMessage("Are you sure?")

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The photo files are deleted before clearForm empties the list.
                        // Cancelling leaves both the files and the form untouched.
                        if (imgList!=null&&imgList.size()>0){
                            for (int i=0;i<imgList.size();i++){
                                Common.deleteImages(imgList.get(i).getVal());
                            }
                        }
                        clearForm();
                    }
                })

                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the listeners CustomFieldView set up and the photo receiver, both of which
        // would otherwise outlive this view.
        customFieldView.removeListeners();
        if (photoTakenReciever!=null){
            getActivity().unregisterReceiver(photoTakenReciever);
        }
    }


}
