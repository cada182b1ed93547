/*
 * Fills a list of check-in history rows, one per timestamp, where each timestamp maps to the
 * check-ins recorded at that moment. Each row shows the node name of the first check-in, the time
 * and date from the timestamp, and two text lines built from the check-in data. When the app
 * configuration has a sign entry of the wallet type, the data entries of all check-ins at that
 * time are merged and the first action entry decides the text: card state change, duplicate,
 * refund, recharge or settlement, previous amount and total. If wallet mode is off, or no action
 * entry is found, the text is chosen from each check-in's type: balance subtract, balance add or
 * access control. Amounts are stored in hundredths, divided by 100 and shown with at most two
 * decimals.
 */
package net.oblaria.android.taquilla.viewResources;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.common.util.ArrayUtils;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;

import net.oblaria.android.taquilla.R;
import net.oblaria.android.taquilla.dto.CheckinData;
import net.oblaria.android.taquilla.dto.ProductDataDecimal;
import net.oblaria.android.taquilla.dto.SignData;
import net.oblaria.android.taquilla.dto.UserCheckin;
import net.oblaria.android.taquilla.models.PreferencesModel;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.util.Util;

public class UserCheckinsAdapter extends ArrayAdapter<Long> {
    Context context;

    /**
     * Keys are the same timestamps as in dates; each value is the check-ins sharing that
     * timestamp.
     */
    HashMap<Long, UserCheckin[]> data;
    /**
     * The same array is passed to the superclass, so a list position indexes both the adapter
     * items and this array.
     */
    Long[] dates;

    public UserCheckinsAdapter(Context context, Long[] itemname, HashMap<Long, UserCheckin[]> data) {
        super(context, R.layout.checkin_item, itemname);
        this.context = context;
        this.data = data;
        this.dates = itemname;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        CheckinData[] datp = null;
        // A new row is inflated on every call; the view argument is not used.
        View rowView = inflater.inflate(R.layout.checkin_item, null, true);

        TextView tiempo = rowView.findViewById(R.id.time);
        TextView fecha = rowView.findViewById(R.id.date);
        TextView nodeName = rowView.findViewById(R.id.placename);
        TextView data1 = rowView.findViewById(R.id.placeinfo);
        TextView data2 = rowView.findViewById(R.id.placeinfo2);

        // Requires every timestamp to be a key in data with a non-empty array, since element 0 is
        // read without a check.
        nodeName.setText(this.data.get(this.dates[position])[0].getNodeName());
        tiempo.setText(Util.getHoraMinNumeros(this.dates[position], Locale.getDefault()));
        fecha.setText(Util.getFechaNumeros(this.dates[position], Locale.getDefault()));
        String linea1 = "";

        // "#.##" shows up to two decimals and drops trailing zeros: 7.5 shows as "7.5" and 3.0 as
        // "3".
        DecimalFormat extraDecimals = new DecimalFormat("#.##");

        boolean isMonedero = false;
        PreferencesModel pp = new PreferencesModel(context);

        SignData[] signData = null;
        if (pp.getAppConfiguration() != null) {
            signData = pp.getAppConfiguration().signData;
        }
        // Wallet mode is on if any sign entry has the wallet type; an exception from a single
        // entry is ignored and the scan goes on.
        if (signData != null) {
            for (SignData sign : signData) {
                try {
                    if (AppVars.CAMPO_MONEDERO.equals(sign.type)) {
                        isMonedero = true;
                        break;
                    }
                } catch (Exception e) {

                }
            }
        }

        // Merges the data arrays of every check-in at this time; null arrays are skipped, so
        // check-ins with [null, [a], [b, c]] give [a, b, c].
        for (UserCheckin checkin : this.data.get(this.dates[position])) {
            if (datp == null) {
                datp = checkin.getCdata();
            } else if (checkin.getCdata() != null) {
                datp = ArrayUtils.concat(datp, checkin.getCdata());
            }
            Log.w("waa", "--------------- evento -" + checkin.getIdEvento() + " - " + checkin.getActivityId());
        }

        String linea2 = "";

        boolean isMonederoFinish = false;
        if (isMonedero) {
            Log.w("waa", "---------------------------- bagfound -");
            Log.w("waa", "---------------------------- bagfound -");
            boolean amountofund = false;
            boolean isDuplicate = false;
            // A state entry anywhere in the check-in sets these for its action entry
            boolean isStatusActivation = false;
            boolean isStatusDeActivation = false;

            if (datp != null) {
                for (CheckinData dp : datp) {
                    if (dp != null) Log.w("waa", "--------------- type " + dp.getType() + " value " + dp.getValue() + " id " + dp.getIdDatoEvento());
                    if (dp != null && dp.getType() != null) {
                        // A "newstate" entry with value "1" means activation and any other value
                        // deactivation; these texts can still be replaced once an action entry is
                        // handled.
                        if ("newstate".equals(dp.getType())) {
                            if ("1".equals(dp.getValue())) {
                                isStatusActivation = true;
                                linea2 = "Cantidad no disponible";
                                linea1 = "Activacion de tarjeta";
                            } else {
                                isStatusDeActivation = true;
                                linea1 = "Desactivacion de tarjeta";
                                linea2 = "Cantidad no disponible";
                            }
                        }
                        // Only the first action entry is handled, because the break at the end of
                        // this block leaves the outer loop.
                        if (dp.getType().equals(AppVars.DATO_EVENTO_TIPO_ACCION)) {
                            isMonederoFinish = true;
                            boolean isRefund = false;

                             // A "DEVOLUCION" action turns the pass into a refund, where duplicate
                             // markers and product lists are not read.
                             if ("DEVOLUCION".equals(dp.getValue())){
                                    isRefund = true;
                             }

                            for (CheckinData dp2 : datp) {
                                if (dp2 != null && dp2.getType() != null) {
                                    Log.w("waa", "---------------  innertype " + dp2.getType());
                                    // Outside a refund, an entry of type "DUPLICADO" only marks
                                    // the row as a duplicate and is not otherwise read.
                                    if (isRefund || !dp2.getType().equals("DUPLICADO") ){
                                        String mLinea1 = "Liquidación: ";
                                        // Sums each product's charge times 100, cut to an int,
                                        // times its amount: charge 2.5 with amount 3 gives 750,
                                        // i.e. 7.5 and a recharge; charge -1.2 with amount 2 gives
                                        // -240, i.e. -2.4 and a settlement. If parsing fails, the
                                        // sum stays at what was added before the failure.
                                        if (!isRefund && dp2.getType().equals(AppVars.DATO_EVENTO_PRODUCTOS)){
                                            Log.w("waa", "---------------  innernot refund type productos "+dp2.getValue());
                                            Gson gsonp = new Gson();
                                            ProductDataDecimal[] rf;

                                            int centavos = 0;
                                            try {
                                                rf = gsonp.fromJson(dp2.getValue(), ProductDataDecimal[].class);
                                                if (rf != null) {
                                                    for (ProductDataDecimal b : rf) {
                                                        Log.w("waa", "---------------  innerproducto " + b.name + " - " + b.charge + " - " + centavos);
                                                        centavos += BigDecimal.valueOf(b.charge).multiply(BigDecimal.valueOf(BigDecimal.valueOf(100).doubleValue())).intValue() * b.amount;

                                                    }
                                                }
                                            } catch (Exception e) {
                                                Log.w("TAG", "Excepción", e);
                                            }
                                            Double euros = BigDecimal.valueOf(centavos).divide(BigDecimal.valueOf(100)).doubleValue();

                                            // A total of exactly zero is shown as a recharge.
                                            if (euros >= 0) {
                                                linea1 = "Recarga: +" + extraDecimals.format(euros) + pp.getChargeUnit();
                                            } else {
                                                linea1 = mLinea1 + extraDecimals.format(euros) + pp.getChargeUnit();
                                            }
                                        }

                                        else if (isRefund && dp2.getType().equals(AppVars.DATO_EVENTO_RETURNED_AMOUNT)) {
                                            Log.w("waa", "---------------  refund "+dp2.getValue());
                                            // The refund label is used unless recharge mode is on,
                                            // where the settlement label stays; a value of "350"
                                            // shows as 3.5.
                                            if (!pp.modoRecarga()) mLinea1 = "Devolución: ";
                                            linea1 = mLinea1 + extraDecimals.format(BigDecimal.valueOf(Double.parseDouble(dp2.getValue())).divide(BigDecimal.valueOf(100))) + pp.getChargeUnit();


                                        } else if (dp2.getType().equals("Actual")) {
                                            Log.w("waa", "---------------  type Actual  value " + dp2.getValue());

                                            // The value must parse as an integer; finding this
                                            // entry stops the fallback texts below from replacing
                                            // the previous amount.
                                            linea2 = "Cantidad previa: " + extraDecimals.format(BigDecimal.valueOf(Integer.parseInt(dp2.getValue())).divide(BigDecimal.valueOf(100))) + pp.getCurrency();
                                            amountofund = true;
                                        }
                                    } else {
                                        isDuplicate = true;
                                    }

                                    // A second duplicate marker: outside a refund, an entry of
                                    // type "type" with value "DUPLICADO".
                                    if (!isRefund && dp2.getType().equals("type") && dp2.getValue().equals("DUPLICADO")){
                                        isDuplicate = true;
                                    } else {
                                        Log.w("waa", "---------------  type " + dp2.getType() + " " + dp2.getValue());
                                    }
                                }
                            }
                            Log.w("waa", "--------------- amountofund " + amountofund + " isdup " + isDuplicate + " isStatusActivation " + isStatusActivation + " isStatusDeActivation " + isStatusDeActivation);
                            // Without a previous amount, the text falls back in order: duplicate,
                            // activation, deactivation, or a previous amount of zero.
                            if (!amountofund) {
                                Log.w("waa", "--------------- fyeah ");

                                if (isDuplicate) {
                                    linea1 = "Duplicado de tarjeta";
                                    linea2 = "Cantidad no modificada";
                                } else {
                                    if (isStatusActivation) {
                                        linea2 = "Cantidad no modificada";
                                        linea1 = "Activacion de tarjeta";
                                    } else if (isStatusDeActivation) {
                                        linea2 = "Cantidad no modificada";
                                        linea1 = "Desactivacion de tarjeta";
                                    } else {
                                        linea2 = "Cantidad previa:  0" + pp.getCurrency();
                                    }
                                }

                            }
                            // Appends the total in brackets unless the first line already holds
                            // that exact text; a total of 750 gives 7.5 followed by the currency.
                            if (!isDuplicate){
                                for (CheckinData dp3 : datp) {
                                    if (dp3 != null && dp3.getType() != null) {
                                        Log.w("waa", "--------------- Obteniendo info type " + dp3.getType() + " " + dp3.getValue());
                                        if (dp3.getType().equals(AppVars.DATO_EVENTO_TOTAL_MONEY)) {
                                            String charge = extraDecimals.format(BigDecimal.valueOf(Integer.parseInt(dp3.getValue())).divide(BigDecimal.valueOf(100))) + pp.getCurrency();
                                            if (!linea1.contains(charge)) {
                                                linea1 += " (" + charge + ")";
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
        } else {
            linea1 = "Emisión de ítem";
        }

        // Runs when wallet mode is off or no action entry was found; each check-in of a known type
        // overwrites the first line, so the last such check-in decides it.
        if (!isMonederoFinish) {
            for (UserCheckin checkin : this.data.get(this.dates[position])) {
                // The amount entries are appended to the label, and the previous amount is
                // appended to whatever the second line already held, such as a state-change text.
                if (checkin.getType() == AppVars.EVENT_TYPE_BAG_SUBTRACT) {
                    if (pp.modoRecarga()) {
                        linea1 = "Añadido: ";
                    } else {
                        linea1 = "Cobro: -";
                    }

                    if (datp != null) {
                        for (CheckinData dataEntry : datp) {
                            if (dataEntry != null && dataEntry.getType() != null) {
                                if (dataEntry.getType().startsWith(AppVars.DATO_EVENTO_MONEDERO)) {
                                    linea1 += extraDecimals.format(BigDecimal.valueOf(Integer.parseInt(dataEntry.getValue())).divide(BigDecimal.valueOf(100))) + " " + pp.getChargeUnit();

                                } else if (dataEntry.getType().equals("Actual")) {
                                    linea2 += "Cantidad previa: " + extraDecimals.format(BigDecimal.valueOf(Integer.parseInt(dataEntry.getValue())).divide(BigDecimal.valueOf(100))) + " " + pp.getChargeUnit();
                                }
                            }
                        }
                    }
                } else if (checkin.getType() == AppVars.EVENT_TYPE_BAG_ADD) {
                    if (pp.modoRecarga()) {
                        linea1 = "Añadido: ";
                    } else {
                        linea1 = "Recarga: +";
                    }
                    if (datp != null) {
                        for (CheckinData dataEntry : datp) {
                            if (dataEntry != null && dataEntry.getType() != null) {
                                if (dataEntry.getType().startsWith(AppVars.DATO_EVENTO_MONEDERO)) {
                                    linea1 += extraDecimals.format(BigDecimal.valueOf(Integer.parseInt(dataEntry.getValue())).divide(BigDecimal.valueOf(100))) + " " + pp.getChargeUnit();
                                } else if (dataEntry.getType().equals("Actual")) {
                                    linea2 += "Cantidad previa: " + extraDecimals.format(BigDecimal.valueOf(Integer.parseInt(dataEntry.getValue())).divide(BigDecimal.valueOf(100))) + " " + pp.getChargeUnit();
                                }
                            }
                        }
                    }
                } else if (checkin.getType() == AppVars.EVENT_TYPE_KEYKEEPER) {
                    // The first "error" or "message" entry decides the second line; with neither,
                    // access is reported as granted, and the first line is always the access
                    // label.
                    boolean error = false;
                    if (datp != null) {
                        for (CheckinData dataEntry : datp) {
                            if (dataEntry != null && dataEntry.getType() != null) {
                                if ("error".equals(dataEntry.getType())) {
                                    linea2 = "Denegado: " + dataEntry.getValue();
                                    error = true;
                                    break;
                                } else if ("message".equals(dataEntry.getType())) {
                                    linea2 = "Activación remota";
                                    error = true;
                                    break;

                                }
                            }
                        }
                    }

                    if (!error) {
                        linea2 = "Acceso correcto";
                    }


                    linea1 = "Activación de acceso";


                }
            }
        }
        // In wallet mode with an action entry, the fallback above is skipped, so these are the
        // texts from the action pass.
        data1.setText(linea1);
        data2.setText(linea2);

        return rowView;
    }

}
