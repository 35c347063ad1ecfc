/*
 * Builds a form of extra fields inside the given LinearLayout from a live Firebase Realtime
 * Database node, then validates, clears and collects what the user entered. The constructor starts
 * a value listener; each snapshot wipes the layout and both view lists, drops fields flagged hide
 * or ent, sorts the rest by order and inflates a floating-label text box for 'tb' and 'num' or an
 * autocomplete dropdown for 'dd' and 'srch'. Every inflated input carries its FieldInfo as its
 * view tag, which validateFields, getCustomFieldData and getPrintingFieldsData read back. The
 * owner calls removeListeners when finished; until then every remote change rebuilds the form.
 */
package versionx.parking.CustomControls;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import versionx.parking.GetterSetter.FieldInfo;
import versionx.parking.R;
import versionx.parking.Util.Global;
import versionx.parking.Util.PersistentDatabase;

public class CustomFieldView {

    private Context context;
    private LinearLayout ll_parent;
    private ArrayList<FieldInfo> fieldInfoArrayList;
    /**
     * Both input lists keep creation order and are emptied on every snapshot, so view references
     * held elsewhere go stale after a remote change.
     */
    private ArrayList<EditText> editTexts;
    private ArrayList<AutoCompleteTextView> autoCompleteTextViews;
    private SharedPreferences loginSP;
    /**
     * Listener and reference are kept together so removeListeners can detach exactly this listener
     * from exactly this node.
     */
    private ValueEventListener fieldListener;
    private DatabaseReference fieldRef;
    private String modulePath;

    public CustomFieldView(Context context, LinearLayout ll_parent, String modulePath) {
        this.context = context;
        this.ll_parent = ll_parent;
        this.fieldInfoArrayList = new ArrayList<>();
        this.editTexts=new ArrayList<>();
        this.autoCompleteTextViews=new ArrayList<>();
        this.loginSP = context.getSharedPreferences(Global.LOGIN_SP, Context.MODE_PRIVATE);
        this.modulePath = modulePath;
        // Called last so the lists and preferences assigned above exist before the first data
        // callback uses them.
        getCustomFields();
    }

    private void addEditText(FieldInfo fieldInfo){
        View layout=LayoutInflater.from(context).inflate(R.layout.float_label_edit_text, null, false);
        FloatLabeledEditText floatLabeledEditText=(FloatLabeledEditText)layout.findViewById(R.id.float_label);
        floatLabeledEditText.setHint(fieldInfo.getNm());
        EditText editText=(EditText)layout.findViewById(R.id.editText);
        editText.setTag(fieldInfo);
        // 'tb' gives a single-line text box that capitalises sentences; 'num' accepts digits only,
        // and a field whose key is 'mob' is also capped at 10 characters.
        if(fieldInfo.getTyp().equalsIgnoreCase("tb")){
            editText.setSingleLine(true);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }else if(fieldInfo.getTyp().equalsIgnoreCase("num")){
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            if(fieldInfo.getKey().equalsIgnoreCase("mob"))
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        }
        editTexts.add(editText);
        ll_parent.addView(layout);
    }

    private void addDropDownSearchable(FieldInfo fieldInfo){
        View layout=LayoutInflater.from(context).inflate(R.layout.float_label_autocompletetext, null, false);
        FloatLabeledEditText autoCompleteFloatLable=(FloatLabeledEditText)layout.findViewById(R.id.autocomplete_floatLable);
        autoCompleteFloatLable.setHint(fieldInfo.getNm());
        AutoCompleteTextView autoCompleteTextView=(AutoCompleteTextView)layout.findViewById(R.id.autocompletetxt);
        boolean isSrch =fieldInfo.isSrch();
        if(isSrch) {
            autoCompleteTextView.setFocusable(true);
            autoCompleteTextView.setCursorVisible(true);
            autoCompleteTextView.setThreshold(0);
        }
        else {
            autoCompleteTextView.setFocusable(false);
            autoCompleteTextView.setCursorVisible(false);
            // Non-searchable dropdowns cannot take focus or show a cursor, and the 256-character
            // threshold keeps typing from ever filtering, so the list opens only through the touch
            // listener below.
            autoCompleteTextView.setThreshold(256);
        }
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.addAll(fieldInfo.getOptions().keySet());
        ArrayAdapter<String> arrayAdapter=new ArrayAdapter<>(context,android.R.layout.simple_dropdown_item_1line,arrayList);
        autoCompleteTextView.setAdapter(arrayAdapter);
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing an entry removes any error marker left by validateFields.
                autoCompleteTextView.setError(null);
            }
        });
        autoCompleteTextView.setTag(fieldInfo);
        autoCompleteTextViews.add(autoCompleteTextView);
        autoCompleteTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false lets the touch continue to the view's own handling after the
                // list has been forced open.
                autoCompleteTextView.showDropDown();
                autoCompleteTextView.requestFocus();
                return false;
            }
        });
        ll_parent.addView(layout);
    }

    /*
    * Clear EditText And AutoCompletedTextView Values
    * */
    public void clearFields(){
        // Only the text is emptied; error markers set by validateFields remain until the next
        // validation or dropdown choice.
        for(EditText editText: editTexts)
            editText.getText().clear();
        for(AutoCompleteTextView autoCompleteTextView: autoCompleteTextViews)
            autoCompleteTextView.getText().clear();
    }

    public void addCustomFields(List<FieldInfo> fieldInfoArrayList){
        for(FieldInfo fieldInfo: fieldInfoArrayList){
            // Types other than these four produce no view, so such fields are not validated,
            // submitted or printed.
            switch (fieldInfo.getTyp()){
                case "tb":
                case "num": addEditText(fieldInfo);
                    break;
                case "dd":
                case "srch": addDropDownSearchable(fieldInfo);
                    break;
            }
        }
    }

    /*
     * Non empty validation for all fields
     * */
    public boolean validateFields(){
        // One slot per input, edit texts first and then dropdowns in the order they were added.
        // Every input is checked rather than stopping at the first failure, so all errors show at
        // once and focus ends on the last failing input.
        boolean nonErrorArray[]=new boolean[editTexts.size()+autoCompleteTextViews.size()];
        int i=0;
        for(EditText editText: editTexts){
            FieldInfo fieldInfo=(FieldInfo)editText.getTag();
            if(fieldInfo.isMandatory() && editText.getText().toString().trim().isEmpty()){
                editText.requestFocus();
                editText.setError("field is mandatory...");
                nonErrorArray[i]=false;
            }
            else {
                nonErrorArray[i]=true;
                editText.setError(null);
            }
            i++;
        }
        for(AutoCompleteTextView autoCompleteTextView:autoCompleteTextViews){
            FieldInfo fieldInfo=(FieldInfo) autoCompleteTextView.getTag();
            String dropDownValue = autoCompleteTextView.getText().toString().trim();
            boolean valueNotinDropDown = true;
            // For a dropdown that is not editable, the text must equal an option name ignoring
            // case; with options Car and Bike, 'car' passes and 'Bus' fails.
            if (!fieldInfo.isEdt())
                for(Map.Entry<String, String> listEntry: fieldInfo.getOptions().entrySet()){
                    if(listEntry.getKey().equalsIgnoreCase(dropDownValue)){
                        valueNotinDropDown = false;
                    }
                }
            // A rejected value is erased before the error is shown; an editable dropdown skips
            // this check and keeps free text.
            if(!fieldInfo.isEdt()  && !dropDownValue.isEmpty() && valueNotinDropDown){
                autoCompleteTextView.getText().clear();
                autoCompleteTextView.requestFocus();
                autoCompleteTextView.setError("Select from drop down...");
                nonErrorArray[i]=false;
            }else if(fieldInfo.isMandatory() && dropDownValue.isEmpty()){
                autoCompleteTextView.getText().clear();
                autoCompleteTextView.requestFocus();
                autoCompleteTextView.setError("field is mandatory...");
                nonErrorArray[i]=false;
            }
            else {
                autoCompleteTextView.setError(null);
                nonErrorArray[i]=true;
            }
            i++;
        }
        for(int j=0;j<nonErrorArray.length;j++){
            if(!nonErrorArray[j])
                return false;
        }
        return true;
    }

    /* Get Custom Fields(EditText, Drop Down, Searchable DropDown)
    * */
    public void getCustomFields(){
        fieldRef = PersistentDatabase.getDatabase().getReference("field").child(loginSP.getString(Global.BIZ_ID, "")).child(loginSP.getString(Global.GROUP_ID, "")).child("mods").child(modulePath);
        fieldListener = fieldRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Each snapshot replaces the whole form, so anything typed before a remote change
                // is lost.
                ll_parent.removeAllViews();
                fieldInfoArrayList.clear();
                editTexts.clear();
                autoCompleteTextViews.clear();

                for (DataSnapshot mods : dataSnapshot.getChildren()) {
                    // A field is left off the form when its hide or ent child is true.
                    if (mods.hasChild("hide") && mods.child("hide").getValue(Boolean.class) ||
                            ( mods.hasChild("ent") && mods.child("ent").getValue(Boolean.class)))
                        continue;
                    fieldInfoArrayList.add(FieldInfo.addField(mods));
                }

                //Sort based on order
                Collections.sort(fieldInfoArrayList, new Comparator<FieldInfo>() {
                    @Override
                    public int compare(FieldInfo o1, FieldInfo o2) {
                        // Ascending by order: orders 3 and 1 give 2, so the field with order 1 is
                        // placed first.
                        return o1.getOrder()-o2.getOrder();
                    }
                });

                addCustomFields(fieldInfoArrayList);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public void removeListeners(){
        // Detaching stops later snapshots from rebuilding ll_parent.
        if(fieldRef!=null && fieldListener!=null)
            fieldRef.removeEventListener(fieldListener);
    }

    /*
    * HashMap contains Custom Field Name and Custom Field Value
    * */
    public HashMap<String, HashMap<String, Object>> getCustomFieldData() {
        // Maps each field key to {nm: display name, val: value}; inputs left blank get no entry,
        // so an unanswered optional field is absent from the result.
        HashMap<String, HashMap<String, Object>> customFieldsData = new HashMap<>();
        for(EditText editText: editTexts) {
            FieldInfo fieldInfo = (FieldInfo) editText.getTag();
            String customFieldName = fieldInfo.getNm();
            String customFieldValue = editText.getText().toString().trim();
            HashMap<String, Object> mods_Data = new HashMap<>();
            mods_Data.put("nm", customFieldName);
            mods_Data.put("val", customFieldValue);
            if(!customFieldValue.isEmpty())
                customFieldsData.put(fieldInfo.getKey(), mods_Data);
        }
        for (final AutoCompleteTextView autoCompleteTextView: autoCompleteTextViews) {
            FieldInfo fieldInfo = (FieldInfo) autoCompleteTextView.getTag();
            if(autoCompleteTextView.getText().toString().trim().isEmpty())
                continue;
            String customFieldName = fieldInfo.getNm();
            final String customFieldValue = autoCompleteTextView.getText().toString().trim();
            HashMap<String, Object> mod_Data = new HashMap<>();
            mod_Data.put("nm", customFieldName);
            // Dropdown values nest as {option id: text}; for example, 'Blue' typed into an
            // editable dropdown with no such option gives val {"0": "Blue"}. For 'st' the id comes
            // from the view's pId tag instead, with "0" when that tag is unset.
            if (fieldInfo.getTyp().equalsIgnoreCase("st")){
                final String custom_StaffField_Ref_Id = (String) autoCompleteTextView.getTag(R.id.pId);
                mod_Data.put("val", new HashMap<String,Object>() {{
                    put(custom_StaffField_Ref_Id == null? "0":custom_StaffField_Ref_Id, customFieldValue);
                }});
            } else {
                // The options map ignores case (FieldInfo.addField), so text accepted by
                // validateFields finds its id; free text of an editable dropdown maps to "0".
                final String key = fieldInfo.getOptions().get(customFieldValue);
                mod_Data.put("val", new HashMap<String,Object>() {{
                    put(key == null? "0": key, customFieldValue);
                }});
            }
            customFieldsData.put(fieldInfo.getKey(), mod_Data);
        }
        return customFieldsData;
    }

    /**
     * Returns the tagged FieldInfo objects themselves, edit texts first, holding only inputs that
     * have text and whose field is marked for printing. setValue stores the trimmed text on those
     * shared objects, so the value stays there until a later call or a snapshot replaces them.
     */
    public List<FieldInfo> getPrintingFieldsData() {
        List<FieldInfo> printCustomFields = new ArrayList<>();
        for(EditText editText: editTexts) {
            FieldInfo fieldInfo = (FieldInfo) editText.getTag();
            String customFieldValue = editText.getText().toString().trim();
            if(!customFieldValue.isEmpty() && fieldInfo.isPrint()) {
                fieldInfo.setValue(customFieldValue);
                printCustomFields.add(fieldInfo);
            }
        }
        for (final AutoCompleteTextView autoCompleteTextView: autoCompleteTextViews) {
            FieldInfo fieldInfo = (FieldInfo) autoCompleteTextView.getTag();
            if(autoCompleteTextView.getText().toString().trim().isEmpty())
                continue;
            if(fieldInfo.isPrint()) {
                String customFieldValue = autoCompleteTextView.getText().toString().trim();
                fieldInfo.setValue(customFieldValue);
                printCustomFields.add(fieldInfo);
            }
        }
        return printCustomFields;
    }
}
