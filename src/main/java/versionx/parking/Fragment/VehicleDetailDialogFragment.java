/*
 * Shows one parked vehicle's registration, entry and exit times and amount in a dialog, reading
 * every value from the fragment's arguments bundle. Pressing the out button closes the dialog and
 * calls updateAmount, which records the exit. It deletes the temporary entry under the business
 * and group ids, writes an exit record to the parkingOutHis node and updates the matching
 * Firestore parkingHistory document. The parkingOutHis copy is removed once that update succeeds.
 * Login preferences, loaded in initGUI, supply the business, group and device values, so initGUI
 * must run before updateAmount.
 */
package versionx.parking.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.firestore.DocumentReference;

import java.util.HashMap;

import versionx.parking.R;
import versionx.parking.Util.Common;
import versionx.parking.Util.Global;
import versionx.parking.Util.PersistentDatabase;
import versionx.parking.database.ParkingDb;

public class VehicleDetailDialogFragment extends DialogFragment {

    private Button btn_out, btn_close;
    private TextView tv_veh_regNo, tv_veh_InTime, tv_veh_outTime, tv_veh_Amount, tv_amt_label;
    /**
     * Assigned in initGUI and read again by updateAmount for the business id, group id, uuid and
     * device name.
     */
    private SharedPreferences loginSP;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = LayoutInflater.from(inflater.getContext()).inflate(R.layout.dialog_vehicle_out_details, container);
        initGUI(v);
        // Requested here because the dialog's content is not set yet, and a window feature
        // requested after content is added throws.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }


    /**
     * onResume runs after onStart, so this layout replaces the full-screen one set there. On a
     * 1080 px wide display the dialog becomes 864 px wide, with height wrapping its content.
     */
    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int width = (int) (size.x * 0.80);
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

    private void initGUI(View v) {
        loginSP = getActivity().getSharedPreferences(Global.LOGIN_SP, Context.MODE_PRIVATE);
        tv_veh_regNo = v.findViewById(R.id.dialog_tv_veh_reg);
        tv_veh_InTime = v.findViewById(R.id.dialog_tv_veh_InTime);
        tv_veh_outTime = v.findViewById(R.id.dialog_tv_veh_outTime);
        tv_veh_Amount = v.findViewById(R.id.dialog_tv_veh_Amount);
        tv_amt_label = v.findViewById(R.id.tv_amt_label);
        btn_out = v.findViewById(R.id.btn_out);
        // The dialog closes first and updateAmount then runs without waiting for any database
        // result.
        btn_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                updateAmount();
            }
        });

        // Missing keys read as 0 for the two times and the amount.
        tv_veh_regNo.setText(getArguments().getString("reg"));
        tv_veh_InTime.setText(Common.formatDateTimeSecs(getArguments().getLong("In")));
        tv_veh_outTime.setText(Common.formatDateTimeSecs(getArguments().getLong("Out")));
        tv_veh_Amount.setText(String.valueOf(getArguments().getInt("amt")));
        // e equal to 1 marks a vehicle that has already exited. The label changes, the out button
        // is hidden and the exit notice is shown, so updateAmount cannot be started again from
        // this dialog.
        if (getArguments().getInt("e") == 1) {
            tv_amt_label.setText("Amount Charged:");
            btn_out.setVisibility(View.GONE);
            v.findViewById(R.id.tv_exit).setVisibility(View.VISIBLE);
        }
        // With no charge, the amount row is hidden, and updateAmount also leaves amt out of the
        // record.
        if (!getArguments().getBoolean("charge")) {
            tv_amt_label.setVisibility(View.GONE);
            tv_veh_Amount.setVisibility(View.GONE);
        }

        btn_close = v.findViewById(R.id.btn_close_dialog);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // From Lollipop on, AppCompatResources loads the vector icon; older versions inflate it
        // through VectorDrawableCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable_top = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_close);
            btn_close.setCompoundDrawablesWithIntrinsicBounds(drawable_top, null, null, null);
        } else {
            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_close, null);
            btn_close.setCompoundDrawablesWithIntrinsicBounds(vectorDrawableCompat, null, null, null);
        }
    }

    /**
     * The "key" argument names the same record in all three stores: the Firestore parkingHistory
     * document, the parkingTempHis entry under business and group, and the parkingOutHis entry.
     */
    public void updateAmount() {
        final DocumentReference dRefParkingData = PersistentDatabase.getFirestoreDatabase().collection("parkingHistory")
                .document(getArguments().getString("key"));
        final DatabaseReference hisTemDbRef = PersistentDatabase.getDatabase().getReference("parkingTempHis")
                .child(loginSP.getString(Global.BIZ_ID, "")).child(loginSP.getString(Global.GROUP_ID, ""))
                .child(getArguments().getString("key"));
        final DatabaseReference hisDbRef = PersistentDatabase.getDatabase().getReference("parkingOutHis")
                .child(getArguments().getString("key"));

        // The same map goes to both the Realtime Database write and the Firestore update, so both
        // stores get identical fields.
        final HashMap<String, Object> childUpdate = new HashMap<>();
        if (getArguments().getBoolean("charge"))
            childUpdate.put("amt", getArguments().getInt("amt"));
        // Setting e to 1 is what the dialog's e check reads to show a vehicle as exited.
        childUpdate.put("e", 1);
        // The out entry holds the exit time from the arguments plus this device's uuid and name
        // from login preferences.
        HashMap<String, Object> outTimeMap = new HashMap<>();
        outTimeMap.put("dt", getArguments().getLong("Out"));
        outTimeMap.put("dId", loginSP.getString("uuid", ""));
        outTimeMap.put("dNm", loginSP.getString("device_name", ""));
        childUpdate.put("out", outTimeMap);
        childUpdate.put("bId", loginSP.getString(Global.BIZ_ID, ""));
        childUpdate.put("gId", loginSP.getString(Global.GROUP_ID, ""));
        final FragmentActivity activity = getActivity();

        // The temporary entry is removed and the exit copy is written without waiting for either
        // result.
        hisTemDbRef.removeValue();
        hisDbRef.setValue(childUpdate);
        // Firestore update fails when the document does not exist. In that case the success
        // listener never runs and the parkingOutHis copy stays in place.
        dRefParkingData.update(childUpdate).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                hisDbRef.removeValue();
            }
        });

        // Slot counts change only for a vehicle linked to a company. The vehicle type is passed as
        // text.
        if (getArguments().getString("cId") != null) {
            //update slot of the company
            ParkingDb parkingDb = new ParkingDb(activity);
            parkingDb.updateSlotsAvailable(
                    false,
                    getArguments().getString("cId"),
                    getArguments().getString("aId"),
                    String.valueOf(getArguments().getInt("typ")), 1);
        }
    }

    /**
     * Sets a full-screen layout, which onResume then replaces with the narrower one.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
    }

}
