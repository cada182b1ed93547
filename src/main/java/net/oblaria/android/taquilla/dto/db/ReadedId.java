/*
 * Record of a device id with a Long fecha. @DB names idDispositivo as its key, and
 * CheckInvalidCardTask searches on that field.
 */
package net.oblaria.android.taquilla.dto.db;

import net.oblaria.android.taquilla.models.db.DB;

@DB(tableKeyName = "idDispositivo")
public class ReadedId {

    private String idDispositivo;
    private Long fecha;

    public String getIdDispositivo() {
        return idDispositivo;
    }

    public void setIdDispositivo(String idDispositivo) {
        this.idDispositivo = idDispositivo;
    }

    public Long getFecha() {
        return fecha;
    }

    public void setFecha(Long fecha) {
        this.fecha = fecha;
    }

}
