package versionx.parking.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.CollectionReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import versionx.parking.R;
import versionx.parking.Util.Common;
import versionx.parking.Util.Global;
import versionx.parking.Util.PersistentDatabase;

public class WrongParkingDialogFragment extends DialogFragment implements View.OnClickListener {


    public WrongParkingDialogFragment() {
        // Required empty public constructor
    }

    private TextInputLayout tl_comp_name, tl_regNo, tl_descp, tl_charge;
    private TextInputEditText et_regNo, et_descp, et_charge;

    private AutoCompleteTextView atv_comp_name;

    private RadioGroup rg_veh_type;
    private ImageView iv_diag_close;

    private Button btn_save;
    /**
     * Loaded in initGUI and read by saveData for the business and group ids.
     */
    private SharedPreferences loginSp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = LayoutInflater.from(inflater.getContext()).inflate(R.layout.dialog_wrong_parking, container, true);
        initGUI(v);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    private void initGUI(View v) {
        loginSp = getActivity().getSharedPreferences(Global.LOGIN_SP, Context.MODE_PRIVATE);
        tl_regNo = v.findViewById(R.id.tl_wp_regNo);
        tl_descp = v.findViewById(R.id.tl_wp_descp);
        tl_charge = v.findViewById(R.id.tl_wp_charge);
        rg_veh_type = v.findViewById(R.id.rg_wp_vehType);
        et_regNo = v.findViewById(R.id.et_wp_regNo);
        et_descp = v.findViewById(R.id.et_wp_descp);
        et_charge = v.findViewById(R.id.et_wp_charge);

        //set input filter
        et_regNo.setFilters(new InputFilter[]{Common.getCapsTextNumFilter()});
        btn_save = v.findViewById(R.id.btn_wp_save);
        btn_save.setOnClickListener(this);

        iv_diag_close = v.findViewById(R.id.iv_wp_dialog_close);
        iv_diag_close.setOnClickListener(this);
    }

    /**
     * Runs after onStart, so this 95%-width layout with wrapped height replaces onStart's
     * full-screen one. A 1080 px display gives 1026 px.
     */
    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int width = (int) (size.x * 0.95);
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
    }

    /**
     * Both views are registered with this listener in initGUI, so the view id decides the action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_wp_save:
                saveData();
                break;
            case R.id.iv_wp_dialog_close:
                dismiss();
                break;
        }
    }

    /**
     * Assumes a radio button is checked, because the radio group is not part of validate.
     */
    private void saveData() {
        if (!validate()) {
            return;
        }

        RadioButton radio = rg_veh_type.findViewById(rg_veh_type.getCheckedRadioButtonId());
        // The button's tag must hold an integer string, since it is later turned into the numeric
        // typ field.
        String vehType = radio.getTag().toString();
        // validate only checks that the field is not empty, so non-numeric text here throws
        // NumberFormatException. For example, "50" becomes 50.
        int charge = Integer.parseInt(et_charge.getText().toString());

        //save to firestore
        CollectionReference collectionReference = PersistentDatabase.getFirestoreDatabase().collection("wrongParking");
        Map<String, Object> wrongParkingMap = new HashMap<>();
        // Trims and strips every non-word character, so "KA 01-AB 1234" is stored as "KA01AB1234".
        wrongParkingMap.put("reg", et_regNo.getText().toString().trim().replaceAll("\\W", ""));
        wrongParkingMap.put("ch", charge);
        // The description is stored only when it is not blank after trimming.
        if (!et_descp.getText().toString().trim().isEmpty())
            wrongParkingMap.put("desc", et_descp.getText().toString().trim());
        wrongParkingMap.put("dt", System.currentTimeMillis());
        wrongParkingMap.put("bId", loginSp.getString(Global.BIZ_ID, ""));
        wrongParkingMap.put("gId", loginSp.getString(Global.GROUP_ID, ""));
        wrongParkingMap.put("typ", Integer.valueOf(vehType));

        // The write is not awaited, so the toast and dismiss happen whatever the write's outcome.
        collectionReference.document().set(wrongParkingMap);
        Toast.makeText(getActivity(), "Data Saved Successfully...", Toast.LENGTH_SHORT).show();
        dismiss();
    }

    /**
     * Failures are collected rather than returned early, so both fields show their errors in a
     * single pass. The registration is trimmed before the check, but the charge is not.
     */
    private boolean validate() {
        List<Boolean> validationList = new ArrayList<>();
        if (et_regNo.getText().toString().trim().isEmpty()) {
            validationList.add(false);
            tl_regNo.setError("field is mandatory..");
            tl_regNo.setErrorEnabled(true);
        } else {
            tl_regNo.setError(null);
            tl_regNo.setErrorEnabled(false);
        }

        if (et_charge.getText().toString().isEmpty()) {
            validationList.add(false);
            tl_charge.setError("field is mandatory..");
            tl_charge.setErrorEnabled(true);
        } else {
            tl_charge.setError(null);
            tl_charge.setErrorEnabled(false);
        }
        return !validationList.contains(false);
    }
}
