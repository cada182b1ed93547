package net.oblaria.android.taquilla.dto;

/**
 * An activity of the event, whose data entries describe its products.
 */
public class Activity {
    private ActivityData[] data;

    public ActivityData[] getData() {
        return data;
    }
}
