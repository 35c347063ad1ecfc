/*
 * Keeps parking slot counts and the chosen recording area and company in step with Firestore and
 * the Realtime Database, for the business and group ids stored in the login preferences.
 * updateSlotsAvailable changes one company's "parkingConfig" document in a transaction: a
 * per-area, per-type map holding "ts", "ps" and "fs", plus the same three fields at the top level.
 * bulkOutVehicles reads the group's "parkingTempHis" node once and, for each entry older than the
 * configured limit, frees a slot, marks the Firestore history document as out and deletes the
 * temporary entry. chooseArea starts a chain of lookups: stored or queried areas, an area dialog,
 * a query for companies active in that area, then a company dialog whose pick is saved to
 * preferences. Both dialogs cast the context to Activity before showing, so callers must pass an
 * Activity.
 */
package versionx.parking.database;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import versionx.parking.GetterSetter.Area;
import versionx.parking.GetterSetter.ParkingHistory;
import versionx.parking.Util.Common;
import versionx.parking.Util.Global;
import versionx.parking.Util.PersistentDatabase;

/**
 * Holds no database state of its own; every method fetches the shared Firestore or Realtime
 * Database instance from PersistentDatabase on each call.
 */
public class ParkingDb {
    private Context context;
    /**
     * Source of the business id, group id, device details, stored area keys and the saved area and
     * company picks.
     */
    private SharedPreferences loginSp;

    public ParkingDb(Context context){
        this.context=context;
        loginSp=context.getSharedPreferences(Global.LOGIN_SP,Context.MODE_PRIVATE);
    }


    /**
     * Moves count vehicles of one type into or out of an area of company cid: plus true adds count
     * to "ps" and false subtracts it, then "fs" is recomputed as "ts" minus "ps". Nothing is
     * written if the document is missing or the area entry has no "ts".
     */
    public void updateSlotsAvailable(final boolean plus, final String cid, final String aid, final String key, final int count) {
        FirebaseFirestore db= PersistentDatabase.getFirestoreDatabase();
        final DocumentReference configRef = db.collection("parkingConfig").document(cid);

        // The type key is suffixed with "w", so key "2" reads and writes area.<aid>.2w.ts, .ps and
        // .fs.
        final String keyUpd = key + "w";

        // Read and write run in one transaction, so updates made at once (a bulk check-out) each
        // start from the count the one before left.
        db.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {
                DocumentSnapshot documentSnapshot = transaction.get(configRef);
                if (documentSnapshot.exists()) {
                    if (documentSnapshot.contains(FieldPath.of("area", aid, keyUpd, "ts"))) {

                        //region area based
                        int ATS = Integer.valueOf(documentSnapshot.get(FieldPath.of("area", aid, keyUpd, "ts")).toString());
                        // A missing "ps" counts as zero, so the first check-in on a fresh area
                        // gives ps = count.
                        int APS = 0;
                        if (documentSnapshot.contains(FieldPath.of("area", aid, keyUpd, "ps"))) {

                            APS = Integer.valueOf(documentSnapshot.get(FieldPath.of("area", aid, keyUpd, "ps")).toString());
                        }

                        if (plus) {
                            APS = APS + count;
                        } else {
                            APS = APS - count;
                        }
                        // Worked example: ts 20, ps 5, plus false, count 1 gives ps 4 and fs 16.
                        int AFS = ATS - APS;

                        Map<String, Object> updates = new HashMap<>();
                        // Dotted field paths make the update change only these nested fields and
                        // leave the other types and areas in the map as they are.
                        updates.put("area." + aid + "." + keyUpd + ".fs", AFS);
                        updates.put("area." + aid + "." + keyUpd + ".ps", APS);
                        //endregion

                        //region company based
                        if (documentSnapshot.contains("ts")) {
                            int TS = Integer.valueOf(documentSnapshot.get("ts").toString());
                            int PS = 0;
                            if (documentSnapshot.contains("ps")) {
                                PS = Integer.valueOf(documentSnapshot.get("ps").toString());
                            }
                            if (plus) {
                                PS = PS + count;
                            } else {
                                PS = PS - count;
                            }
                            int FS = TS - PS;
                            updates.put("fs", FS);
                            updates.put("ps", PS);
                        }

                        //endregion
                        transaction.update(configRef, updates);
                    }
                }
                return null;
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Reports a failed read or write of the config document.
                Toast.makeText(context, "Error in updating records..", Toast.LENGTH_LONG).show();
            }
        });
    }//Updating Slots


    /**
     * Checks out every vehicle of the logged-in group that has stayed past the configured limit,
     * writing the same out record to each.
     */
    public void bulkOutVehicles(){
        FirebaseFirestore dbHis= PersistentDatabase.getFirestoreDatabase();

        FirebaseDatabase db= PersistentDatabase.getDatabase();
        DatabaseReference parkingTempHisRefPr= db.getReference("parkingTempHis");
        // A missing business or group id falls back to "", so the listener then reads whatever
        // sits under those empty child names.
        DatabaseReference parkingTempHisRef = parkingTempHisRefPr.child(loginSp.getString(Global.BIZ_ID,""))
                .child(loginSp.getString(Global.GROUP_ID,""));

        // One out record is built before the read and shared by every vehicle checked out in this
        // pass, so all carry the same device and time.
        long dtOut=System.currentTimeMillis();
        Map<String,Object> outMap=new HashMap<>();
        outMap.put("dId",loginSp.getString("uuid",""));
        outMap.put("dNm",loginSp.getString("device_name",""));
        outMap.put("dt",dtOut);
        Map<String,Object> bulkOutMap = new HashMap<>();
        bulkOutMap.put("e",1);
        bulkOutMap.put("out",outMap);
        bulkOutMap.put("mo",true);



        // Ages are measured against this single moment taken before the read, not each entry's own
        // read time.
        final long ctime=System.currentTimeMillis();
        // Keeps this node cached locally, so the one-time read below can still return data when
        // the device is offline.
        parkingTempHisRef.keepSynced(true);

        parkingTempHisRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for(DataSnapshot ds:snapshot.getChildren()){
                    ParkingHistory ph=ds.getValue(ParkingHistory.class);
                    ph.setKey(ds.getKey());
                    // The limit falls back to 48 when "maximum_out_time_check" is not set, and
                    // Common.toMilliSeconds converts it. An entry exactly at the limit is also
                    // checked out because the test is >=.
                    if(ctime-ph.getIn().getDt()>= Common.toMilliSeconds(loginSp.getInt("maximum_out_time_check",48))){  //when parking duration exceeds the configured maximum
                        // Each vehicle gets its own updateSlotsAvailable call with count 1, so
                        // each is a separate transaction against its company document.
                        ParkingDb parkingDb =new ParkingDb(context);
                        parkingDb.updateSlotsAvailable(false,ph.getcId(),ph.getaId(),String.valueOf(ph.getTyp()),1);
                        // The slot update, the history update and the removal are started one
                        // after another without waiting on each other's result.
                        dbHis.collection("parkingHistory").document(ds.getKey()).update(bulkOutMap);
                        parkingTempHisRef.child(ds.getKey()).removeValue();   //Removing from RTDB
                    }
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }


    /**
     * check_for selects the dialog titles and the preference keys: "fast_track" for recording,
     * "slot_operation" for slot work.
     */
    public void chooseArea(final String check_for) {

        FirebaseFirestore db= PersistentDatabase.getFirestoreDatabase();
        final DocumentReference ref;
        // The auto-id document is only used to reach its parent, the "parkingConfig" collection;
        // nothing is written to it.
        ref = db.collection("parkingConfig").document();
        CollectionReference col = ref.getParent();
        Query que ;
        que = col.whereEqualTo("typ","area").whereEqualTo("bId",loginSp.getString(Global.BIZ_ID,""))
                .whereEqualTo("gId",loginSp.getString(Global.GROUP_ID,"")).orderBy("nm", Query.Direction.ASCENDING);


        final List<Area> list =new ArrayList<>();
        // Each stored entry has the form "areaId#areaName", split on "#" below.
        Set<String> stringSet = loginSp.getStringSet("area_keys",new HashSet<String>());
        if(stringSet.size()!=0){
            // With exactly one stored area the area dialog is skipped and its companies are looked
            // up directly, with no dialog to dismiss later.
            if(stringSet.size()==1){
                String [] areaParts = stringSet.iterator().next().split("#");
                String areaId =  areaParts[0];
                String areaName = areaParts[1];
                getAreaCompanies(null, new Area(areaName,areaId), check_for);
            }
            else{
                for(String areaEntry : stringSet){
                    String [] areaParts = areaEntry.split("#");
                    String areaId =  areaParts[0];
                    String areaName = areaParts[1];
                    list.add(new Area(areaName,areaId));
                }
                showAreaSelectionDialog(list,context,check_for);
            }

        }

        else{
            // Without stored area keys, areas come from config documents of type "area" for this
            // business and group, sorted by name.
            que.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot doc : task.getResult()) {
                            list.add(new Area(doc.getString("nm"), doc.getId()));
                        }
                        // Even one queried area is shown in the dialog, unlike the single stored
                        // area case.
                        if (list.size() >= 1) {
                            showAreaSelectionDialog(list, context, check_for);
                        } else {
                            Toast.makeText(context, "Please Configure Area...", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Toast.makeText(context, "Error in getting areas...", Toast.LENGTH_LONG).show();
                }
            });
        }


    }
    /**
     * Lists the areas and, on a pick, loads the companies active there and opens the company
     * dialog on top.
     */
    private void showAreaSelectionDialog(final List<Area> list, final Context context, final String check_for){
        final FirebaseFirestore db= PersistentDatabase.getFirestoreDatabase();
        final DocumentReference configRef = db.collection("parkingConfig").document();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(check_for.equalsIgnoreCase("fast_track") ? "Select Recording Area" : "Select Slot Area");
        String[] areaNames = new String[(list.size())];
        int selectedItem = 0;
        // With nothing saved, split returns one empty string, which matches no area key, so the
        // first item stays selected.
        String storedArea [] = loginSp.getString("FASTTRACK_SELECTED_AREA","").split("#");

         // Only "slot_operation" reads the slot keys; any other check_for value preselects from
         // the fast-track keys.
         if(check_for.equalsIgnoreCase("slot_operation")){
            storedArea = loginSp.getString("slot_operation_selected_area","").split("#");
        }

        for(int i=0; i<list.size();i++){
            areaNames[i]=list.get(i).getNm();
            if(storedArea.length!=0 && storedArea[0].equalsIgnoreCase(list.get(i).getKey())){
                selectedItem = i;
            }
        }
        builder.setSingleChoiceItems(areaNames,selectedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                String areaKey = list.get(which).getKey();
                final List<Area> companyList =new ArrayList<>();
                configRef.getParent().whereEqualTo(FieldPath.of("area", areaKey, "act"),true).get()
                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                if(task.isSuccessful()){
                                    for(DocumentSnapshot doc : task.getResult()){
                                        companyList.add(new Area(doc.getString("nm"),
                                                doc.getId()));
                                    }

                                    if(companyList.size()>=1) {
                                        showCompanySelectionDialog(companyList, context, dialog, list.get(which), check_for);
                                    }
                                    else {
                                        Toast.makeText(context,"Please Configure Company...",Toast.LENGTH_LONG).show();
                                    }

                                } else {
                                    Toast.makeText(context,"Error in getting companies...",Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }
        });
        AlertDialog dialog = builder.create();
        // Not cancelable, so the area dialog only closes when a company is picked.
        dialog.setCancelable(false);
        // Skips showing when the Activity is finishing, since showing a dialog on a finishing
        // Activity fails.
        if( !((Activity) context).isFinishing())
        {
            dialog.show();
        }
    }
    /**
     * Same company query as the area dialog's click handler, used when only one area is stored and
     * no area dialog exists.
     */
    private void getAreaCompanies(final DialogInterface dialog, final Area area, final String check_for){
        final FirebaseFirestore db= PersistentDatabase.getFirestoreDatabase();
        final DocumentReference ref = db.collection("parkingConfig").document();
        final List<Area> list =new ArrayList<>();
        ref.getParent().whereEqualTo(FieldPath.of("area", area.getKey(), "act"),true).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if(task.isSuccessful()){
                            for(DocumentSnapshot doc : task.getResult()){
                                list.add(new Area(doc.getString("nm"),
                                        doc.getId()));
                            }

                            if(list.size()>=1) {
                                showCompanySelectionDialog(list, context, dialog, area, check_for);
                            }
                            else {
                                Toast.makeText(context,"Please Configure Company...",Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(context,"Error in getting companies...",Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
    /**
     * Lists the companies of the chosen area, preselects the saved company, and stores the pick
     * with its area.
     */
    private void showCompanySelectionDialog(final List<Area> companyList, final Context context, final DialogInterface alertDialog, final Area selectedArea, final String check_for){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(check_for.equalsIgnoreCase("fast_track") ? "Select Recording Company" : "Select Slot Company");
        int selectedItem = 0;
        String[] companyNames = new String[(companyList.size())];
        String storedCompany [] = loginSp.getString("FASTTRACK_SELECTED_COMPANY","").split("#");

        if(check_for.equalsIgnoreCase("slot_operation")){
            storedCompany = loginSp.getString("slot_operation_selected_company","").split("#");
        }

        for(int i=0; i<companyList.size();i++){
            companyNames[i]=companyList.get(i).getNm();
            if(storedCompany.length!=0 && storedCompany[0].equalsIgnoreCase(companyList.get(i).getKey())){
                selectedItem = i;
            }
        }
        builder.setSingleChoiceItems(companyNames, selectedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog_i, int selectedIndex) {
                if(check_for.equalsIgnoreCase("fast_track")) {
                    // Values are saved as "key#name", the same form chooseArea and the
                    // preselection split on "#". Only "fast_track" writes these keys; every other
                    // check_for value writes the slot keys.
                    loginSp.edit().putString("FASTTRACK_SELECTED_AREA", selectedArea.getKey() + "#" + selectedArea.getNm()).apply();
                    loginSp.edit().putString("FASTTRACK_SELECTED_COMPANY", companyList.get(selectedIndex).getKey() + "#" + companyList.get(selectedIndex).getNm()).apply();
                }
                else{
                    loginSp.edit().putString("slot_operation_selected_area", selectedArea.getKey() + "#" + selectedArea.getNm()).apply();
                    loginSp.edit().putString("slot_operation_selected_company", companyList.get(selectedIndex).getKey() + "#" + companyList.get(selectedIndex).getNm()).apply();
                }
                // Closes this dialog and, when present, the area dialog under it, so both
                // disappear on one pick.
                dialog_i.dismiss();
                if(alertDialog!=null){
                    alertDialog.dismiss();
                }
            }
        });
        // This dialog keeps the default cancelable setting, so backing out of it saves nothing and
        // leaves the area dialog open.
        AlertDialog dialogs = builder.create();
        if( !((Activity) context).isFinishing())
        {
            dialogs.show();
        }
    }
}
