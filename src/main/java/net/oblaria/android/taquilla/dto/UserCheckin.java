package net.oblaria.android.taquilla.dto;

/**
 * A check-in of the history of an item: when and where it was made, its event type and entries.
 */
public class UserCheckin {
    private Long fecha;
    private Long idEvento;
    private Long activityId;
    private Long type;
    private String nodeName;
    private CheckinData[] cdata;

    public Long getFecha() {
        return fecha;
    }

    public Long getIdEvento() {
        return idEvento;
    }

    public Long getActivityId() {
        return activityId;
    }

    public Long getType() {
        return type;
    }

    public String getNodeName() {
        return nodeName;
    }

    public CheckinData[] getCdata() {
        return cdata;
    }
}
