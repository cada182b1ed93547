/*
 * Wraps the app's default SharedPreferences in typed getters and setters for credentials, pricing,
 * display options, cached configuration and running sales totals. Each setter writes with apply(),
 * so later reads see the change at once while the write to disk happens asynchronously. Some
 * values are kept as strings or JSON and converted on read, so a stored value in the wrong form
 * surfaces as a parse exception in the getter, except where a getter catches it. Instances share
 * one store through getDefaultSharedPreferences.
 */
package net.oblaria.android.taquilla.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import net.oblaria.android.taquilla.dto.Evento;
import net.oblaria.android.taquilla.dto.ProductData;
import net.oblaria.android.taquilla.dto.SecurityConf;

public class PreferencesModel {

	private Context context;
	private SharedPreferences sharedPreferences;

	public PreferencesModel(Context context){
		this.context = context;
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

    /**
     * Stored as a string; with no value saved it parses the default 2.0, and a non-numeric string
     * throws NumberFormatException.
     */
    public Double getItemPrice(){
        return Double.parseDouble(sharedPreferences.getString("itemprice", "2.0"));
    }

    public void setItemPrice(Double itemPrice) {
        this.sharedPreferences.edit().putString("itemprice", itemPrice.toString()).apply();
    }

    public String getUuid() {
        return sharedPreferences.getString("uuid", null);
    }

    /**
     * A null or blank uuid removes the key, so getUuid then returns null rather than an empty
     * string.
     */
    public void setUuid(String uuid) {
        if(uuid != null && uuid.trim().length() > 0) {
            this.sharedPreferences.edit().putString("uuid", uuid).apply();
        }else{
            sharedPreferences.edit().remove("uuid").apply();
        }
    }

    public String getChargeUnit(){
        return sharedPreferences.getString("chargeunit", "€");
    }

    public void setChargeUnit(String chargeUnit){
        sharedPreferences.edit().putString("chargeunit", chargeUnit).apply();
    }

    public String getCurrency(){
        return sharedPreferences.getString("currency", "€");
    }

    public void setCurrency(String currency){
        sharedPreferences.edit().putString("currency", currency).apply();
    }
	/**
	 * Kept as a string and parsed on read, so the default and a null passed to the setter both
	 * give profile 0.
	 */
	public int getDefaultProfile(){
		return Integer.parseInt(sharedPreferences.getString("defaultprofiletype", "0"));
	}
	
	public void setDefaultProfile(Integer profiletype){
		
		if(profiletype == null){
			sharedPreferences.edit().putString("defaultprofiletype", "0").apply();
			return;
		}
		
		sharedPreferences.edit().putString("defaultprofiletype", ""+profiletype).apply();
	}

    public String getDefaultPricetag(){
        // The default is a JSON array holding the single string 0, the same text that
        // setDefaultPricetag stores for null.
        return sharedPreferences.getString("defaultpricetag", "[\"0\"]");
    }

    public void setDefaultPricetag(String pricetagId){
        if(pricetagId == null){
            sharedPreferences.edit().putString("defaultpricetag", "[\"0\"]").apply();
            return;
        }

        sharedPreferences.edit().putString("defaultpricetag", pricetagId).apply();
    }

	/**
	 * Returns false without reading any stored value, so every task that branches on it takes the
	 * non-developer URL.
	 */
	public Boolean getModoDeveloper(){
		return false;
	}
	
	public String getUser(){
		return sharedPreferences.getString("user", "");
	}	
	
	public String getPass(){
		return sharedPreferences.getString("pass", "");
	}

	/**
	 * Yields null both when nothing is stored, since Gson returns null for a null string, and when
	 * the stored JSON fails to parse.
	 */
	public SecurityConf getAppConfiguration(){
		SecurityConf result = null;
		Gson gson = new Gson();
		try {
			result = gson.fromJson(sharedPreferences.getString("appConfiguration", null), SecurityConf.class);
		}catch (Exception e){

		}
		return result;
	}
	
	public void setProducts(ProductData[] products){

		Gson gson = new Gson();

		// Null is stored as an empty JSON array, which getProducts reads back as null, the same as
		// when no value is stored.
		if(products == null){
			sharedPreferences.edit().putString("products", "[]").apply();
			return;
		}
		sharedPreferences.edit().putString("products", gson.toJson(products, ProductData[].class)).apply();
	}
	
	
	public ProductData[] getProducts(){
		
		ProductData[] result = null;
		Gson gson = new Gson();

		result = gson.fromJson(sharedPreferences.getString("products", "[]"), ProductData[].class);
		if(result != null && result.length > 0){			
			return result;
		}
		
		return null;
	}
	
	
	/**
	 * A null or blank user removes the key, so getUser falls back to the empty string.
	 */
	public void setUser(String user){
		if(user != null && user.trim().length() > 0) {
            sharedPreferences.edit().putString("user", user).apply();
        }else{
            sharedPreferences.edit().remove("user").apply();
        }
	}
	
	/**
	 * Follows the same rule as setUser: a blank value clears the key, and getPass then returns the
	 * empty string.
	 */
	public void setPass(String pass){
        if(pass != null && pass.trim().length() > 0) {
            sharedPreferences.edit().putString("pass", pass).apply();
        }else{
            sharedPreferences.edit().remove("pass").apply();
        }
	}
	
	public void setModoDeveloper(Boolean mododeveloper){
		sharedPreferences.edit().putBoolean("mododeveloper", mododeveloper).apply();
	}

    public void setAppConfiguration(SecurityConf conf){
        Gson gson = new Gson();
        if(conf == null){
            sharedPreferences.edit().remove("appConfiguration").apply();
            return;
        }

        sharedPreferences.edit().putString("appConfiguration", gson.toJson(conf, SecurityConf.class)).apply();
    }




    /**
     * Totals go through a float, which holds every integer exactly only up to 16,777,216 in
     * magnitude; 16,777,217 reads back as 16,777,216.
     */
    public void setCashTotal(int total) {
        sharedPreferences.edit().putFloat("cashTotal", new Double(total).floatValue()).apply();
    }

    public int getCashTotal(){
        int result = 0;

        // getFloat throws ClassCastException when the key holds another type; the stale value is
        // then removed and 0 returned.
        try {
            Double d = new Double(sharedPreferences.getFloat("cashTotal", 0));
            result = d.intValue();
        }catch (Exception e){
            sharedPreferences.edit().remove("cashTotal").apply();
        }

        return result;
    }

    public void setCCardTotal(int total) {
        sharedPreferences.edit().putFloat("ccardTotal", new Double(total).floatValue()).apply();
    }

    public int getCCardTotal(){
        return new Double(sharedPreferences.getFloat("ccardTotal", 0)).intValue();
    }

    public void setBankTransferTotal(int total) {
        sharedPreferences.edit().putFloat("bankTransferTotal", new Double(total).floatValue()).apply();
    }

    public int getBankTransferTotal(){
        return new Double(sharedPreferences.getFloat("bankTransferTotal", 0)).intValue();
    }


    /**
     * Counts sales as a plain int, unlike the money totals, which go through a float.
     */
    public void setVentasTotal(int total) {
        sharedPreferences.edit().putInt("ventastotal", total).apply();
    }

    public int getVentasTotal(){
        return sharedPreferences.getInt("ventastotal", 0);
    }

    /**
     * Adds one sale paid with this payment type (0 cash, 1 card, 2 bank transfer) to the running
     * totals, in cents. An unknown type adds to none of them, but the sales count still goes up.
     */
    public void addSale(int tipopago, int amount) {
        // For example, addSale(1, 350) with a card total of 1000 stores 1350 and raises the sales
        // count by one.
        if (tipopago == 0)
            setCashTotal(amount + getCashTotal());
        else if (tipopago == 1)
            setCCardTotal(amount + getCCardTotal());
        else if (tipopago == 2)
            setBankTransferTotal(amount + getBankTransferTotal());
        setVentasTotal(getVentasTotal() + 1);
    }

    public void setPadLeft(boolean padLeft) {
        sharedPreferences.edit().putBoolean("addleftpadding", padLeft).apply();
    }

    public boolean getPadLeft(){
        return sharedPreferences.getBoolean("addleftpadding", false);
    }

    public Boolean getUseNotification() {
        return sharedPreferences.getBoolean("usenotifications", true);
    }

    public void setNotifyId(String lastId){
        sharedPreferences.edit().putString("notifyId", lastId).apply();
    }

    public String getNotifyId(){
        return sharedPreferences.getString("notifyId", null);
    }

    public void setCurrentNotifyId(String lastId){
        sharedPreferences.edit().putString("cnotifyId", lastId).apply();
    }

    public String getCurrentNotifyId(){
        return sharedPreferences.getString("cnotifyId", null);
    }


    /**
     * A null evento leaves any stored configuration in place instead of clearing it.
     */
    public void setEventoConf(Evento evento) {
        if(evento == null){
            return;
        }
        Gson gson = new Gson();
        sharedPreferences.edit().putString("eventoconf" ,gson.toJson(evento, Evento.class)).apply();
    }

    public Evento getEventoConf(){
        Gson gson = new Gson();
        String json = sharedPreferences.getString("eventoconf", null);
        // Null when nothing is stored; otherwise Gson parses the saved JSON, and a malformed value
        // throws.
        return json==null?null:gson.fromJson(json, Evento.class);
    }

    public boolean modoRecarga(){
        return sharedPreferences.getBoolean("modorecarga", false);
    }

    public boolean syncAmount() {
        return sharedPreferences.getBoolean("syncamount", false);
    }

    public boolean onlineUse(){
        return sharedPreferences.getBoolean("onlineuse", false);
    }

    public boolean keyboardReader(){
        return sharedPreferences.getBoolean("keyboardreader", false);
    }

    /**
     * Turning the reader on also turns onlineuse on; turning it off leaves onlineuse as it was.
     */
    public void keyboardReader(Boolean value){
        sharedPreferences.edit().putBoolean("keyboardreader", value).apply();
        if(value){
            sharedPreferences.edit().putBoolean("onlineuse", value).apply();
        }
    }

    public boolean fillUserDataForm(){
        return sharedPreferences.getBoolean("filluserdataform", false);
    }

    /**
     * This flag and getUseNotification default to true when unset, unlike the other flags here.
     */
    public boolean invalidateQRs() {
        return sharedPreferences.getBoolean("invalidateQRValidation", true);
    }

    public boolean useNumpad() {

        return sharedPreferences.getBoolean("useNumPad", false);

    }
}
