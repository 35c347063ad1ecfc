/*
 * Shows and changes the free-slot count for two- or four-wheelers of a selected company and area.
 * The company and area keys come from the login preferences, taking the part before '#'.
 * getCompanyDetails then loads the company from the Firestore "parkingConfig" collection and shows
 * the fs of the checked vehicle type. The entry and exit buttons confirm through a dialog, keep
 * the local count between 0 and ts, and call ParkingDb.updateSlotsAvailable. A preference listener
 * reloads the company whenever the selected company key changes.
 */
package versionx.parking.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import versionx.parking.GetterSetter.Company;
import versionx.parking.R;
import versionx.parking.Util.Global;
import versionx.parking.Util.PersistentDatabase;
import versionx.parking.database.ParkingDb;

public class SlotOperationFragment extends Fragment implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Text before the first '#' of the stored selection: "abc#Name" gives "abc", and an empty
     * preference gives "".
     */
    private String companyKey;
    private String areaKey;
    /**
     * Null until a company load succeeds, and reset to null whenever a new load starts;
     * confirmAction refuses to act while it is null.
     */
    private Company selectedCompany;
    private ImageView iv_add_slot;
    private ImageView iv_sub_slot;
    private TextView tv_slot_num;
    private RadioGroup rg_veh_type;
    private SharedPreferences loginSp;

    public SlotOperationFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_slot_operation, container, false);
        initGUI(view);
        getCompanyDetails();
        return view;
    }
    private void initGUI(View view) {
        loginSp = getActivity().getSharedPreferences(Global.LOGIN_SP, Context.MODE_PRIVATE);

        // Registered here and unregistered in onDestroyView, so preference changes are handled
        // only while the view exists.
        loginSp.registerOnSharedPreferenceChangeListener(this);
        iv_add_slot = (ImageView) view.findViewById(R.id.iv_add_slot);
        iv_sub_slot = (ImageView) view.findViewById(R.id.iv_sub_slot);
        tv_slot_num = (TextView) view.findViewById(R.id.tv_slot_num);

        iv_sub_slot.setOnClickListener(this);
        iv_add_slot.setOnClickListener(this);


        rg_veh_type = (RadioGroup) view.findViewById(R.id.ll_slot_veh_type);
        // Switching the vehicle type shows the loaded company's fs for that type and does nothing
        // before a load. A tag of "2" selects two-wheelers; any other tag selects four-wheelers.
        rg_veh_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                View rb = rg_veh_type.findViewById(checkedId);
                String vehType = rb.getTag().toString();
                if(selectedCompany != null && selectedCompany.getTwoWheeler() != null){
                    if(vehType.equalsIgnoreCase("2")){
                        tv_slot_num.setText(String.valueOf(selectedCompany.getTwoWheeler().getFs()));
                    }else tv_slot_num.setText(String.valueOf(selectedCompany.getFourWheeler().getFs()));
                }
            }
        });
        companyKey = loginSp.getString("slot_operation_selected_company", "").split("#")[0];
        areaKey = loginSp.getString("slot_operation_selected_area", "").split("#")[0];
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loginSp.unregisterOnSharedPreferenceChangeListener(this);

    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_add_slot:
                confirmAction(true);
                break;
            case R.id.iv_sub_slot:
                confirmAction(false);
                break;
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items already in the menu, so only the slot menu's items are shown.
        menu.clear();
        inflater.inflate(R.menu.menu_slot, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()){
            case R.id.slot_area_selection:
                new ParkingDb(getActivity()).chooseArea("slot_operation");
                break;

        }
        // The superclass result is returned, so the area item is not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }
    /**
     * Returns without loading when either selection is empty. The vehicle type is read when the
     * request starts, so the count shown after loading is for the type checked at that moment.
     */
    private void getCompanyDetails(){
        if(loginSp.getString("slot_operation_selected_area", "").isEmpty() ||  loginSp.getString("slot_operation_selected_company", "").isEmpty())
            return;
        // The document id is companyKey; the result is turned into a Company together with
        // areaKey.
        DocumentReference ref = PersistentDatabase.getFirestoreDatabase().collection("parkingConfig").document(companyKey);
        final View rb = rg_veh_type.findViewById(rg_veh_type.getCheckedRadioButtonId());
        final String vehType = rb.getTag().toString();

        // Until the new company loads, none is selected.
        selectedCompany = null;
        ref.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                // A failed task leaves selectedCompany null and the displayed count unchanged.
                if (task.isSuccessful()) {
                    DocumentSnapshot doc = task.getResult();
                    // Set on each successful load; after a failed load none is selected.
                    selectedCompany = Company.toObject(doc, areaKey);
                    tv_slot_num.setText(String.valueOf((vehType.equalsIgnoreCase("2")
                            ? selectedCompany.getTwoWheeler()
                            : selectedCompany.getFourWheeler()).getFs()));
                }

            }
        });
    }
    private void confirmAction(final boolean add){
        // Also refused while the chosen company has not loaded (selectedCompany is null).
        if(loginSp.getString("slot_operation_selected_area", "").isEmpty() ||  loginSp.getString("slot_operation_selected_company", "").isEmpty() || selectedCompany == null) {
            Toast.makeText(getActivity(), "Configure Area and Company..", Toast.LENGTH_SHORT).show();
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(add?"Vehicle Entry":"Vehicle Exit");
        builder.setMessage("Are you sure ? ");
        // The type is read when the dialog is built, so changing the radio button while the dialog
        // is open does not change which count is updated.
        final View rb = rg_veh_type.findViewById(rg_veh_type.getCheckedRadioButtonId());
        final String vehType = rb.getTag().toString();

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(vehType.equalsIgnoreCase("2")) {
                    int freeSlots = selectedCompany.getTwoWheeler().getFs();
                    if (add) {
                        // An entry takes one free slot and an exit returns one. With fs 5 and ts
                        // 10, entry gives 4; an entry at fs 0 or an exit at fs 10 (11 > 10) is
                        // rejected and nothing is saved.
                        freeSlots -=1; // subtract from free slots for each add
                        if (freeSlots<0){
                            Toast.makeText(getActivity(), "Parking slots were full...", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        freeSlots +=1; // add to free slots for each removal
                        if (freeSlots>selectedCompany.getTwoWheeler().getTs()){
                            Toast.makeText(getActivity(), "Reached total slots limit..", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    selectedCompany.getTwoWheeler().setFs(freeSlots);
                    tv_slot_num.setText(String.valueOf(selectedCompany.getTwoWheeler().getFs()));
                }else{
                    // Four-wheeler branch, with the same bounds as the two-wheeler one: fs may not
                    // fall below 0 or rise above ts.
                    int freeSlots = selectedCompany.getFourWheeler().getFs();
                    if (add) {
                        freeSlots -=1; // subtract from free slots for each add
                        if(freeSlots<0){
                            Toast.makeText(getActivity(), "Parking slots were full...", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        freeSlots +=1; // add to free slots for each removal
                        if(freeSlots>selectedCompany.getFourWheeler().getTs()){
                            Toast.makeText(getActivity(), "Reached total slots limit..", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    selectedCompany.getFourWheeler().setFs(freeSlots);
                    tv_slot_num.setText(String.valueOf(selectedCompany.getFourWheeler().getFs()));
                }
                // Reached only after the bounds check passed. The in-memory count and the label
                // are updated first; then the same change, by one slot, is sent to ParkingDb with
                // the add flag, both keys and the vehicle type.
                new ParkingDb(getActivity()).updateSlotsAvailable(add, companyKey, areaKey, vehType, 1);
                Toast.makeText(getActivity(), "Saved Successfully..", Toast.LENGTH_SHORT).show();

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only a change to the company key triggers a reload. Both keys are read again, so an area
     * change made on its own takes effect at the next company change.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equalsIgnoreCase("slot_operation_selected_company")){
            companyKey = loginSp.getString("slot_operation_selected_company", "").split("#")[0];
            areaKey = loginSp.getString("slot_operation_selected_area", "").split("#")[0];
            getCompanyDetails();
        }
    }
}
