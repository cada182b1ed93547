package net.oblaria.android.taquilla.dto;

/**
 * One stored entry of a check-in as the server returns it in the history.
 */
public class CheckinData {
    private Long idDatoEvento;
    private String type;
    private String value;

    public Long getIdDatoEvento() {
        return idDatoEvento;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
