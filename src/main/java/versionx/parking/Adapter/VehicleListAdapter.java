/*
 * Shows parked vehicles from a list of ParkingHistory records, each row with an exit button and an
 * entry-slip button. Exit passes the record's key to the vehItemClickListener. Entry slip re-reads
 * the record from the Firestore parkingHistory collection and flattens its custom fields to
 * strings. It then reads the parking field definitions from the Realtime Database under the
 * business and group ids saved in login preferences, keeps only the printable fields the record
 * holds, and sends the receipt down a print path chosen by device name.
 */
package versionx.parking.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import versionx.parking.GetterSetter.FieldInfo;
import versionx.parking.GetterSetter.ParkingHistory;
import versionx.parking.Interface.GetPrintDataListener;
import versionx.parking.R;
import versionx.parking.Util.Common;
import versionx.parking.Util.Global;
import versionx.parking.Util.PersistentDatabase;
import versionx.parking.Util.PrintingUtils;
import versionx.parking.WardenPrinter.AidlUtil;

public class VehicleListAdapter extends RecyclerView.Adapter<VehicleListAdapter.VehicleViewHolder> {

    /**
     * Public and held by reference, so outside code that changes it must notify the adapter.
     */
    public List<ParkingHistory> parkingHistoryList;
    private vehItemClickListener vehItemClickListener;
    private Context context;
    private SharedPreferences loginsp;
    private GetPrintDataListener getPrintDataListener;

    public VehicleListAdapter(List<ParkingHistory> parkingHistoryList, vehItemClickListener vehItemClickListener, Context context) {
        this.parkingHistoryList = parkingHistoryList;
        this.vehItemClickListener = vehItemClickListener;
        this.context = context;
        loginsp = context.getSharedPreferences(Global.LOGIN_SP, Context.MODE_PRIVATE);
        // The context must be an object that implements GetPrintDataListener; any other context
        // makes this cast throw when the adapter is constructed.
        getPrintDataListener=(GetPrintDataListener)context;
    }

    @NonNull
    @Override
    public VehicleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_vehicle_list_item, parent, false);
        VehicleViewHolder v = new VehicleViewHolder(view);
        return v;
    }

    @Override
    public void onBindViewHolder(@NonNull VehicleViewHolder holder, int position) {
        holder.tv_veh_regNO.setText(parkingHistoryList.get(position).getReg());
        holder.tv_veh_InTime.setText(Common.formatDateTime(parkingHistoryList.get(position).getIn().getDt()));
        // Only typ 2 reads as two-wheeler; every other value, including 0 or an unset one, is
        // shown as four-wheeler.
        holder.tv_veh_type.setText(parkingHistoryList.get(position).getTyp() == 2 ? "Two Wheeler" : "Four Wheeler");
    }

    @Override
    public int getItemCount() {
        return parkingHistoryList.size();
    }

    public interface vehItemClickListener {
        void exitVehicle(String key);
    }

    public class VehicleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tv_veh_regNO;
        private TextView tv_veh_InTime;
        private TextView tv_veh_type;
        private Button btn_entry_slip;
        private Button btn_exit_slip;

        public VehicleViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_veh_regNO = (TextView) itemView.findViewById(R.id.tv_veh_reg);
            tv_veh_InTime = (TextView) itemView.findViewById(R.id.tv_veh_InTime);
            tv_veh_type = (TextView) itemView.findViewById(R.id.tv_veh_typ);
            btn_entry_slip = (Button) itemView.findViewById(R.id.btn_entry_slip_print);
            btn_exit_slip = (Button) itemView.findViewById(R.id.btn_exit_slip_print);

            // On Lollipop and later AppCompatResources inflates the vector print icon, and older
            // versions build it through VectorDrawableCompat; the same drawable object is set on
            // both buttons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_print_white);
                btn_entry_slip.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                btn_exit_slip.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            } else {
                VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(context.getResources(),R.drawable.ic_print_white,null);
                btn_entry_slip.setCompoundDrawablesWithIntrinsicBounds(vectorDrawableCompat,null,null,null);
                btn_exit_slip.setCompoundDrawablesWithIntrinsicBounds(vectorDrawableCompat,null,null,null);
            }
            btn_exit_slip.setOnClickListener(this);
            btn_entry_slip.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            int adapterPosition = getAdapterPosition();

            // NO_POSITION means the row is not bound to an item at this moment, for example during
            // a removal, so the tap is ignored.
            if(adapterPosition == RecyclerView.NO_POSITION) return;

            if (v.getId() == R.id.btn_exit_slip_print) {
                vehItemClickListener.exitVehicle(parkingHistoryList.get(getAdapterPosition()).getKey());
            } else if (v.getId() == R.id.btn_entry_slip_print) {
                printEntrySlip(parkingHistoryList.get(adapterPosition).getKey());
            }
        }
    }

    /**
     * Reprints the entry slip for one record by chaining two asynchronous reads, a Firestore
     * document and then the field definitions, and printing from inside the second callback; if
     * the fetch fails or the document is missing, nothing is printed.
     */
    private void printEntrySlip(String key) {

        // A one-element array lets the nested callbacks assign and read the PrintingUtils, because
        // captured locals must be effectively final.
        final PrintingUtils[] printingUtils = new PrintingUtils[1];

        PersistentDatabase.getFirestoreDatabase().collection("parkingHistory").document(key)
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                if (task.isSuccessful()) {

                    DocumentSnapshot documentSnapshot = task.getResult();

                    if (documentSnapshot != null && documentSnapshot.exists()) {

                        ParkingHistory parkingHistory = documentSnapshot.toObject(ParkingHistory.class);

                        // The snapshot's id is set as the key because toObject does not fill it in
                        // from the document.
                        if (parkingHistory == null) return;

                        parkingHistory.setKey(documentSnapshot.getId());
                        // Keeps 20-character keys plus nm and mob. For example {"mob": {"val":
                        // 98765}} becomes {"mob": {"val": "98765"}}, and {key: {"val": {"k":
                        // "Blue"}}} becomes {key: {"val": "Blue"}}.
                        HashMap<String, HashMap<String, String>> newMap = new HashMap<>();

                        // custom fields have 20-character push keys; name and mobile are kept too
                        Map<String, Object> mapped = documentSnapshot.getData();
                        for (Map.Entry<String, Object> entry : mapped.entrySet()) {
                            if (entry.getKey().length() == 20 || entry.getKey().equalsIgnoreCase("nm") || entry.getKey().equalsIgnoreCase("mob")) {
                                // Each kept entry must hold a map with a val member; when val is
                                // itself a map, only the value that its iterator yields first is
                                // printed.
                                HashMap<String, Object> tempMap = (HashMap<String, Object>) entry.getValue();
                                HashMap<String, String> tempMap2 = new HashMap<>();
                                if (tempMap.get("val") instanceof HashMap) {
                                    tempMap2.put("val", ((Map<String, String>) tempMap.get("val")).entrySet().iterator().next().getValue());
                                } else {
                                    tempMap2.put("val", tempMap.get("val").toString());
                                }
                                newMap.put(entry.getKey(), tempMap2);
                            }
                        }

                        parkingHistory.setCustomFieldMap(newMap);

                        // The plain receipt values are passed by key, separately from the custom
                        // fields, to both entryReceiptFormat and the listener path.
                        Map<String, Object> postmap = new HashMap<>();
                        postmap.put("reg", parkingHistory.getReg());
                        postmap.put("in", parkingHistory.getIn().getDt());
                        postmap.put("cNm", parkingHistory.getcNm());
                        postmap.put("typ", parkingHistory.getTyp());
                        postmap.put("aId", parkingHistory.getaId());
                        postmap.put("ch", parkingHistory.isCh());

                        printingUtils[0] = new PrintingUtils(context);

                        // Field definitions are read under field/<business id>/<group
                        // id>/mods/parking, using empty strings for any id missing from login
                        // preferences.
                        DatabaseReference fieldRef = PersistentDatabase.getDatabase().getReference("field").child(loginsp.getString(Global.BIZ_ID, ""))
                                .child(loginsp.getString(Global.GROUP_ID, "")).child("mods").child("parking");

                        // A value listener fires once with the current definitions as soon as it
                        // is attached, and removing it at the end of the callback turns it into a
                        // single read.
                        fieldRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                List<FieldInfo> fields = new ArrayList<>();

                                for (DataSnapshot fieldSnapshot : dataSnapshot.getChildren()) {

                                    // A field is skipped when it is flagged hide or ent, or when
                                    // the record has no value for its key, so only fields present
                                    // on this vehicle can reach the receipt.
                                    if ((fieldSnapshot.hasChild("hide")
                                            && fieldSnapshot.child("hide").getValue(Boolean.class))
                                            || (fieldSnapshot.hasChild("ent")
                                            && fieldSnapshot.child("ent").getValue(Boolean.class))
                                            || parkingHistory.getCustomFieldMap().get(fieldSnapshot.getKey()) == null)
                                        continue;

                                    FieldInfo fieldInfo = FieldInfo.addField(fieldSnapshot);

                                    if (fieldInfo.isPrint()) {
                                        // The flattened string from newMap is used as the printed
                                        // value of the field.
                                        fieldInfo.setValue(parkingHistory.getCustomFieldMap().get(fieldSnapshot.getKey()).get("val"));
                                        fields.add(fieldInfo);
                                    }
                                }

                                byte[] entry = printingUtils[0].entryReceiptFormat(postmap, parkingHistory.getcId(), parkingHistory.getKey(), fields);

                                Common common = new Common();
                                // For one device name the raw receipt bytes go to AidlUtil, and
                                // for another the unformatted data goes to the activity's
                                // GetPrintDataListener so it can print them itself. Any other
                                // device prints the bytes through PrintingUtils.
                                if (common.getDeviceName().equalsIgnoreCase("V1s-GSUNMI")){
                                    AidlUtil.getInstance().sendRawData(entry);
                                }

                                else if (common.getDeviceName().equalsIgnoreCase("TPS900Balps")){
                                    getPrintDataListener.getEntryPrintData(postmap,
                                            parkingHistory.getcId(), parkingHistory.getKey(), fields);

                                } else {
                                    printingUtils[0].printEntrySlip(entry);
                                }
                                // Once removed, later edits to the field definitions do not
                                // trigger another print.
                                fieldRef.removeEventListener(this);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                    }
                }
            }
        });

    }
}
