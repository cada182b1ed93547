package net.oblaria.android.taquilla.dto;

/**
 * Id and data blocks read from a Mifare tag.
 */
public class MifareData {
    private String id;
    private String[] data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String[] getData() {
        return data;
    }

    public void setData(String[] data) {
        this.data = data;
    }
}
