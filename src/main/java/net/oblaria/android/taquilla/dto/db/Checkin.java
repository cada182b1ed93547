/*
 * Stored checkin record holding a timestamp, a device id, a uuid and the DatosEvento items that
 * belong to it. The @DB annotation names fecha as its table key.
 * DoCheckinDailyClosureNotificationTask fills fecha with the current time in milliseconds before
 * it adds the record.
 */
package net.oblaria.android.taquilla.dto.db;

import net.oblaria.android.taquilla.dto.DatosEvento;
import net.oblaria.android.taquilla.models.db.DB;

@DB(tableKeyName = "fecha")
public class Checkin {

    private Long fecha;
    private String idDispositivo;
    private String uuid;
    /**
     * The closure task stores ten items here, or three items when it falls back to an incidence
     * record.
     */
    private DatosEvento[] adev;

    public String getIdDispositivo() {
        return idDispositivo;
    }

    public void setIdDispositivo(String idDispositivo) {
        this.idDispositivo = idDispositivo;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Long getFecha() {
        return fecha;
    }

    public void setFecha(Long fecha) {
        this.fecha = fecha;
    }

    public DatosEvento[] getAdev() {
        return adev;
    }

    public void setAdev(DatosEvento[] adev) {
        this.adev = adev;
    }

}
