/*
 * Builds the app's settings screen from R.xml.preferences and keeps each row's summary in step
 * with the values held by PreferencesModel. onStart creates the model and wires the rows it looks
 * up. Text rows show their stored value and send edits through EditSettingsDialog, which returns
 * the result to onGuardarClick with one of the row codes below. Switch rows write straight to the
 * model. The configuration row chains three background tasks. The profile and price-family rows
 * stay on screen only when the stored app configuration offers more than one choice. onStart must
 * run before onGuardarClick, because the model is created there.
 */
package net.oblaria.android.taquilla;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.gson.Gson;

import java.util.ArrayList;

import net.oblaria.android.taquilla.dto.CustomFormField;
import net.oblaria.android.taquilla.dto.ProductData;
import net.oblaria.android.taquilla.dto.SecurityConf;
import net.oblaria.android.taquilla.dto.SignData;
import net.oblaria.android.taquilla.models.GetConfigurationTask;
import net.oblaria.android.taquilla.models.GetProductDataTask;
import net.oblaria.android.taquilla.models.PreferencesModel;
import net.oblaria.android.taquilla.models.SetNotifyIdTask;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.viewResources.EditSettingsDialog;

/**
 * Registered as the listener for EditSettingsDialog, so the dialogs opened from the text rows
 * report their saved value back to this fragment's onGuardarClick.
 */
public class Opciones extends PreferenceFragment implements EditSettingsDialog.NoticeDialogListener {
    /**
     * Created anew in each onStart and null before the first one, so the listeners and
     * onGuardarClick depend on onStart having run.
     */
    private PreferencesModel preferencesModel;
    /**
     * Codes 0 to 5 tag which text row an EditSettingsDialog edits. The dialog returns the same
     * code as menuoption, and onGuardarClick picks the setting by it, so each code must stay
     * distinct.
     */
    static final int sUser = 0;
    static final int sPass = 1;
    static final int sUuid = 2;
    static final int priceTag = 3;
    static final int chargeUnit = 4;
    static final int currency = 5;
    /**
     * Holds the profile index picked in the open single-choice dialog until Accept saves it. Being
     * static, it is shared by every instance of this fragment, and each click on the profile row
     * resets it to the stored value.
     */
    static int defaultProfile;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates the rows that onStart looks up by key. A key missing from the XML makes
        // findPreference return null, which the row-wiring blocks in onStart test before using the
        // row.
        addPreferencesFromResource(R.xml.preferences);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Paints the list root a fixed light gray each time the view is created, parsing the color
        // from its hex string.
        rootView.setBackgroundColor(Color.parseColor("#E0E0E0"));
        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Rebuilt on every start, so the summaries below are read from the current stored values
        // each time the screen becomes visible.
        preferencesModel = new PreferencesModel(getActivity());
        // The cast assumes the row keyed currency is an EditTextPreference; the same holds for
        // each text row below.
        final EditTextPreference currencyPreference = (EditTextPreference)findPreference("currency");
        if(currencyPreference!=null)
        {
            String value = preferencesModel.getCurrency();
            // The summary and default are only set when a currency is stored; otherwise the row
            // keeps whatever summary it already has.
            if(value!=null)
            {
                currencyPreference.setSummary(value);
                currencyPreference.setDefaultValue(preferencesModel.getCurrency());
            }
            // Echoes the newly accepted text into the summary; returning true lets the preference
            // keep the new value.
            currencyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    currencyPreference.setSummary((String)newValue);
                    return true;
                }
            });
        }
        final EditTextPreference chargeunitPreference = (EditTextPreference)findPreference("chargeunit");
        if(chargeunitPreference!=null)
        {
            // Same pattern as the currency row: the summary and default change only when a charge
            // unit is stored.
            String value = preferencesModel.getChargeUnit();
            if(value!=null)
            {
                chargeunitPreference.setSummary(value);
                chargeunitPreference.setDefaultValue(preferencesModel.getChargeUnit());
            }
            chargeunitPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    chargeunitPreference.setSummary((String)newValue);
                    return true;
                }
            });
        }
        final EditTextPreference precioPreference = (EditTextPreference)findPreference("itemprice");
        if(precioPreference!=null){
            String value = preferencesModel.getItemPrice().toString();
            if(value!=null){
                precioPreference.setSummary(value);
                precioPreference.setDefaultValue(preferencesModel.getItemPrice());
            }
            precioPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    precioPreference.setSummary((String)newValue);
                    return true;
                }
            });
        }

        final EditTextPreference uuidPreference = (EditTextPreference)findPreference("uuid");
        if(uuidPreference!=null){
            String value = preferencesModel.getUuid();
            if(value!=null){
                uuidPreference.setSummary(value);
                // setText also writes the value under the row's key, which is what the click
                // handler below reads to prefill EditSettingsDialog, so the uuid dialog opens with
                // the model's value.
                uuidPreference.setText(value);
                uuidPreference.setDefaultValue(preferencesModel.getUuid());
            }
            uuidPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    uuidPreference.setSummary((String)newValue);
                    return true;
                }
            });
        }

        final EditTextPreference mUserPreference = (EditTextPreference)findPreference("user");
        if(mUserPreference!=null)
        {
            mUserPreference.setSummary(preferencesModel.getUser());
            mUserPreference.setDefaultValue(preferencesModel.getUser());
            mUserPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    mUserPreference.setSummary((String)newValue);
                    return true;
                }
            });
        }
        final EditTextPreference mPassPreference = (EditTextPreference)findPreference("pass");
        if(mPassPreference!=null)
        {
            mPassPreference.setDefaultValue(preferencesModel.getPass());
            // Shows one asterisk per character so the summary hides the password text, e.g. "abc"
            // becomes "***".
            mPassPreference.setSummary(preferencesModel.getPass().replaceAll(".", "*"));
            mPassPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    mPassPreference.setSummary(((String)newValue).replaceAll(".", "*"));
                    return true;
                }
            });
        }
        final SwitchPreference mododeveloper = (SwitchPreference) findPreference("mododeveloper");
        if(mododeveloper!=null)
        {
            // The switch state comes from the model rather than from the row's own saved state,
            // and the summary text follows that state.
            mododeveloper.setChecked(preferencesModel.getModoDeveloper());
            if(preferencesModel.getModoDeveloper())
            {
                mododeveloper.setSummary(getString(R.string.invertiridactivo));
            }else{
                mododeveloper.setSummary(getString(R.string.invertiridinactivo));
            }

            mododeveloper.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Writes the new state to the model before updating the summary; returning
                    // true lets the switch flip.
                    preferencesModel.setModoDeveloper((Boolean)newValue);
                    if((Boolean)newValue) {
                        mododeveloper.setSummary(getString(R.string.invertiridactivo));
                    }else{
                        mododeveloper.setSummary(getString(R.string.invertiridinactivo));
                    }
                    return true;
                }
            });
        }else{
            // With no such row on the screen, developer mode is written as false, so a stored true
            // is cleared whenever the row is absent.
            preferencesModel.setModoDeveloper(false);
        }

        final SwitchPreference keyboardreader = (SwitchPreference) findPreference("keyboardreader");
        if(keyboardreader!=null)
        {
            // Looked up once here and captured by the listener below, which checks, locks or
            // unlocks it as the keyboard reader changes.
            final SwitchPreference onlineuse = (SwitchPreference) findPreference("onlineuse");
            keyboardreader.setChecked(preferencesModel.keyboardReader());
            if(preferencesModel.keyboardReader())
            {
                keyboardreader.setSummary(getString(R.string.keyboardreader_desc_on));

            }else{
                keyboardreader.setSummary(getString(R.string.keyboardreader_desc_off));
            }

            keyboardreader.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Turning the reader on checks and locks the online-use switch. Turning it off
                    // only unlocks it and leaves it checked, so clearing online use is left to the
                    // user.
                    preferencesModel.keyboardReader((Boolean)newValue);
                    if((Boolean)newValue){
                        keyboardreader.setSummary(getString(R.string.keyboardreader_desc_on));

                        //force the online transactions use
                        onlineuse.setChecked(true);
                        onlineuse.setSummary(getString(R.string.onlineuse_desc_on));
                        onlineuse.setEnabled(false);

                    }else{
                        keyboardreader.setSummary(getString(R.string.keyboardreader_desc_off));
                        onlineuse.setEnabled(true);
                    }
                    return true;
                }
            });
        }else{
            // As with developer mode, the keyboard reader is written as off when its row is
            // absent.
            preferencesModel.keyboardReader(false);
        }

        final SwitchPreference addleftpadding = (SwitchPreference) findPreference("addleftpadding");
        if(addleftpadding!=null)
        {
            addleftpadding.setChecked(preferencesModel.getPadLeft());
            if(preferencesModel.getPadLeft())
            {
                addleftpadding.setSummary(getString(R.string.add_left_padding));

            }else{
                addleftpadding.setSummary(getString(R.string.dont_add_left_padding));
            }

            addleftpadding.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // The model is updated first; the summary then names the padding choice that
                    // is now in force.
                    preferencesModel.setPadLeft((Boolean)newValue);
                    if((Boolean)newValue){
                        addleftpadding.setSummary(getString(R.string.add_left_padding));
                    }else{
                        addleftpadding.setSummary(getString(R.string.dont_add_left_padding));
                    }
                    return true;
                }
            });
        }


        // The editable rows open EditSettingsDialog, which hands the new value to onGuardarClick;
        // the row's own text dialog, opened before this listener runs, is closed.
        final String[] editKeys = {"user", "pass", "uuid", "itemprice", "chargeunit", "currency"};
        // Parallel to editKeys: the code at each index is the one returned for the key at the same
        // index. The two arrays must keep the same order, and editCodes must be at least as long,
        // since the loop runs over editKeys.length.
        final int[] editCodes = {sUser, sPass, sUuid, priceTag, chargeUnit, currency};
        for (int i = 0; i < editKeys.length; i++) {
            // Copied into a final local so each listener keeps its own row's code rather than the
            // loop variable.
            final int code = editCodes[i];
            Preference row = findPreference(editKeys[i]);
            if (row != null) {
                row.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        ((EditTextPreference) preference).getDialog().dismiss();
                        // Prefills the dialog with the text the row has stored under its key, or
                        // an empty string when there is none, and passes the row title and this
                        // row's code along with it.
                        EditSettingsDialog.newInstance(Opciones.this, preference.getTitle().toString(),
                                preference.getSharedPreferences().getString(preference.getKey(), ""), 3, code)
                                .show(getFragmentManager(), null);
                        // Returning true marks the click as handled.
                        return true;
                    }
                });
            }
        }

        Preference mCheckConf = findPreference("checkconf");
        if(mCheckConf!=null)
        {
            mCheckConf.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Starts the first of three chained tasks: configuration, then product data,
                    // then the notification id. Each later task is started from the previous
                    // task's result callback.
                    new GetConfigurationTask(){
                        @Override
                        public void onPostExecute(final SecurityConf securityConf) {
                            //Recuperamos los productos....
                            final Preference mCheckConf = preference;
                            Log.w("Opciones","Búsqueda de productos");
                            // A null configuration ends the chain here with the failure summary,
                            // and products are not fetched.
                            if(securityConf!=null)
                            {
                                new GetProductDataTask(){
                                    @Override
                                    public void onPostExecute(ProductData[] result) {
                                        Log.w("Opciones","Vuelta de busqueda de productos");
                                        // Saves the returned products to the model, then starts
                                        // the notification-id task with the activity and a true
                                        // flag.
                                        preferencesModel.setProducts(result);

                                        new SetNotifyIdTask(){
                                            @Override
                                            protected void onPostExecute(final Integer result) {
                                                // A result of NO_OK or CONNECTION_ERROR sets the
                                                // summary. Any other code leaves whatever summary
                                                // was last set.
                                                switch(result){
                                                    case SetNotifyIdTask.NO_OK:
                                                        mCheckConf.setSummary(getString(R.string.preference7correct));
                                                        break;
                                                    case SetNotifyIdTask.CONNECTION_ERROR:
                                                        mCheckConf.setSummary(getString(R.string.preference7incorrect));
                                                        break;
                                                }
                                            }
                                        }.execute(getActivity(),true);
                                        // Set right after starting the notification task, so the
                                        // row reads as correct until that task's result callback
                                        // changes it.
                                        mCheckConf.setSummary(getString(R.string.preference7correct));
                                    }
                                }.execute(getActivity());

                            }else{
                                mCheckConf.setSummary(getString(R.string.preference7incorrect));
                            }
                        }

                    }.execute(getActivity());

                    // Set after the configuration task is started; the row shows the querying text
                    // until one of the result callbacks replaces it.
                    mCheckConf.setSummary(getString(R.string.preference7querying));
                    return true;
                }
            });
        }

        //=================================================================================
        //profile
        Preference vips = findPreference("defaultprofiletype");
        // Starts hidden; only a matching profile field with more than one option keeps the row.
        boolean hideProfile = true;
        if(vips!=null)
        {

            // The same Gson instance serves the checks here and the click listener below.
            final Gson ojson = new Gson();
            //Preguntar perfiles y mirar si hay algun campo...
            if(preferencesModel.getAppConfiguration()!=null && preferencesModel.getAppConfiguration().signData!=null &&
                    preferencesModel.getAppConfiguration().acffs!=null){
                // Matches each profile-type sign entry to its form field by id, then reads the
                // field's descripcion as a JSON array of option labels. For example,
                // ["General","VIP"] gives two options and keeps the row.
                for(SignData signData : preferencesModel.getAppConfiguration().signData) {

                    if(AppVars.CAMPO_TIPO_DE_PERFIL.equals(signData.type)) {

                        for(CustomFormField customField : preferencesModel.getAppConfiguration().acffs) {

                            if(!customField.idFormField.equals(signData.id)) continue;
                            try {

                                // A field with one or zero options pins the default profile to
                                // index 0. A null descripcion makes Gson return null and a
                                // malformed one throws; either way the catch below skips that
                                // field.
                                final String[] opts = ojson.fromJson(customField.descripcion, String[].class);
                                if(opts.length > 1) hideProfile = false;
                                else preferencesModel.setDefaultProfile(0);

                            }
                            catch(Exception e) {}
                        }
                    }
                }
            }
            // Removal assumes the row sits inside the category keyed hidesuspect.
            if(hideProfile) {

                ((PreferenceCategory)findPreference("hidesuspect")).removePreference(vips);
            }
            else{
                // This summary pass matches fields by their tipo, not through signData ids as the
                // check above did. The stored index picks the label, so options ["A","B"] with
                // index 1 give the summary B. An out-of-range index throws, and the summary is
                // left unchanged.
                if(preferencesModel.getAppConfiguration()!=null && preferencesModel.getAppConfiguration().acffs!=null){
                    for(CustomFormField customField : preferencesModel.getAppConfiguration().acffs) {

                        if(AppVars.CAMPO_TIPO_DE_PERFIL.equals(customField.tipo)) {

                            try {

                                final String[] opts = ojson.fromJson(customField.descripcion, String[].class);
                                Log.w("settings",customField.descripcion + " - " + preferencesModel.getDefaultProfile());
                                vips.setSummary(opts[preferencesModel.getDefaultProfile()]);
                            }
                            catch(Exception e){}
                        }
                    }
                }
                vips.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {

                        // Each profile-type field found in the loop below sets up this one builder
                        // and then shows it.
                        AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                        if(preferencesModel.getAppConfiguration().acffs != null)
                            for(CustomFormField customField : preferencesModel.getAppConfiguration().acffs) {

                                if(!AppVars.CAMPO_TIPO_DE_PERFIL.equals(customField.tipo)) continue;

                                final String[] opts = ojson.fromJson(customField.descripcion, String[].class);
                                // Seeds the pending choice with the stored index, so Accept
                                // without touching the list saves the same value.
                                defaultProfile = preferencesModel.getDefaultProfile();
                                builder.setSingleChoiceItems(opts, preferencesModel.getDefaultProfile(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only records the tap; nothing is stored until Accept.
                                        defaultProfile = which;
                                    }
                                });

                                builder.setNegativeButton(getString(R.string.cancelar), null);
                                builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.w("settings"," - " + which);
                                        // Saves the pending index and shows its label. Cancel has
                                        // no listener, so it just closes the dialog and leaves the
                                        // stored profile as it was.
                                        preferencesModel.setDefaultProfile(defaultProfile);
                                        vips.setSummary(opts[defaultProfile]);
                                    }
                                });
                                builder.setTitle(getString(R.string.vipdesc));
                                builder.show();
                            }
                        return true;
                    }
                });
            }
        }

        Preference pricetag = findPreference("defaultpricetag");
        // Starts hidden, as for the profile row. A price-family field with more than one option
        // keeps the row, and a field with fewer clears the stored selection to null.
        boolean hidePricetag = true;
        if(pricetag!=null)
        {

            final Gson ojson = new Gson();
            if(preferencesModel.getAppConfiguration()!=null && preferencesModel.getAppConfiguration().signData!=null &&
                    preferencesModel.getAppConfiguration().acffs!=null){
                Log.w("wek","Entramos");
                for(SignData signData : preferencesModel.getAppConfiguration().signData) {

                    Log.w("wek","type " + signData.type);
                    if(AppVars.CAMPO_FAMILIAPRECIOS.equals(signData.type)) {

                        for(CustomFormField customField : preferencesModel.getAppConfiguration().acffs) {

                            Log.w("wek","Found " + signData.id +" " + customField.idFormField);

                            if(!customField.idFormField.equals(signData.id)) continue;
                            try {
                                // Parsed the same way as the profile options, but a failure here
                                // is logged rather than silently skipped.
                                final String[] opts = ojson.fromJson(customField.descripcion, String[].class);
                                Log.w("er","opts " + opts.length);
                                if(opts.length > 1) hidePricetag = false;
                                else preferencesModel.setDefaultPricetag(null);

                            }
                            catch(Exception e) {
                                Log.e("cantada","Cantasso",e);
                            }
                        }
                    }
                }
            }
            if(hidePricetag) {

                ((PreferenceCategory)findPreference("hidesuspect")).removePreference(pricetag);
            }
            else{
                if(preferencesModel.getAppConfiguration()!=null && preferencesModel.getAppConfiguration().acffs!=null){
                    for(CustomFormField customField : preferencesModel.getAppConfiguration().acffs) {

                        if(AppVars.CAMPO_FAMILIAPRECIOS.equals(customField.tipo)) {

                            try {

                                final String[] opts = ojson.fromJson(customField.descripcion, String[].class);

                                // The stored selection is a JSON array of option indices written
                                // as strings. The summary joins the labels of the chosen indices
                                // in option order, so options ["A","B","C"] with stored ["2","0"]
                                // give "A, C".
                                String summary = "";
                                // With nothing stored, Gson returns null here, the loop below
                                // throws, and the catch leaves the summary as it was.
                                final String[] savedOpts = ojson.fromJson(preferencesModel.getDefaultPricetag(), String[].class);
                                for(int i=0;i<opts.length;i++) {
                                    for(String saved : savedOpts) {
                                        if(saved.equals(i+"")) summary += (summary.isEmpty()?"":", ") + opts[i];
                                    }
                                }

                                pricetag.setSummary(summary);

                            }
                            catch(Exception e){}
                        }
                    }
                }
                pricetag.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {

                        AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                        if(preferencesModel.getAppConfiguration().acffs != null) {
                            for(CustomFormField customField : preferencesModel.getAppConfiguration().acffs) {

                                if(!AppVars.CAMPO_FAMILIAPRECIOS.equals(customField.tipo)) continue;

                                final String[] opts = ojson.fromJson(customField.descripcion, String[].class);

                                // Checked states start from the stored selection and are updated
                                // in place by the list listener, so Accept reads the final ticks
                                // from this array.
                                final boolean[] selected = new boolean[opts.length];
                                final String[] savedOpts = ojson.fromJson(preferencesModel.getDefaultPricetag(), String[].class);
                                for(int i=0;i<opts.length;i++) {
                                    for(String saved : savedOpts) {
                                        if(saved.equals(i+"")) selected[i] = true;
                                    }
                                }

                                builder.setMultiChoiceItems(opts, selected, new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                                        selected[which] = isChecked;
                                    }
                                });

                                builder.setNegativeButton(getString(R.string.cancelar), null);
                                builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.w("settings"," - " + which);

                                        // Rebuilds the stored form from the ticks. With options A,
                                        // B, C and ticks on 0 and 2, the model receives ["0","2"]
                                        // and the summary becomes "A, C".
                                        ArrayList<String> selectedOpts = new ArrayList<String>();

                                        String summary = "";
                                        for(int i=0; i<selected.length; i++) {

                                            if(selected[i]) {

                                                selectedOpts.add(i + "");
                                                summary += (summary.isEmpty()?"":", ") + opts[i];
                                            }
                                        }

                                        // With nothing ticked, the stored selection is set to null
                                        // and the summary becomes empty.
                                        if(!selectedOpts.isEmpty()) {

                                            final String[] newOpts = selectedOpts.toArray(new String[selectedOpts.size()]);
                                            preferencesModel.setDefaultPricetag(ojson.toJson(newOpts, String[].class));
                                        }
                                        else {

                                            preferencesModel.setDefaultPricetag(null);
                                        }

                                        pricetag.setSummary(summary);
                                    }
                                });
                                builder.setTitle(getString(R.string.pricetagdesc));
                                builder.show();

                                // Only the first price-family field is used, so at most one dialog
                                // opens per click.
                                break;
                            }
                        }

                        return true;
                    }
                });
            }
        }
    }

    /**
     * Dispatches on the code the dialog was opened with. Each branch saves the value to the model,
     * and every branch except the password one also refreshes that row's summary. An unknown code
     * matches no branch and changes nothing.
     */
    @Override
    public void onGuardarClick(String result, int menuoption) {

        if(menuoption == sUser){
            findPreference("user").setSummary(result);
            preferencesModel.setUser(result);
        }
        else if(menuoption == sPass){
            // Only the model is updated; the row keeps its previous asterisk summary.
            preferencesModel.setPass(result);
        }
        else if(menuoption == sUuid){
            preferencesModel.setUuid(result);
            findPreference("uuid").setSummary(result);
        }
        else  if(menuoption == chargeUnit){

            preferencesModel.setChargeUnit(result);
            findPreference("chargeunit").setSummary(result);
        }
        else  if(menuoption == currency){

            preferencesModel.setCurrency(result);
            findPreference("currency").setSummary(result);
        }else  if(menuoption == priceTag){
            try {
                // "12.5" is saved as 12.5 and shown as typed. Text that does not parse as a
                // double, such as "abc" or an empty string, throws; the catch then shows an error
                // summary and leaves the stored price unchanged.
                preferencesModel.setItemPrice(Double.parseDouble(result));
                findPreference("itemprice").setSummary(result);
            }catch(Exception ex){
                findPreference("itemprice").setSummary(getString(R.string.errorparseandonumero) );
            }
        }
    }



}
