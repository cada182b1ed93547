package net.oblaria.android.taquilla.dto;

/**
 * Answer of the service to a request that only succeeds or fails.
 */
public class Respuesta {
    private boolean error;

    public boolean getError() {
        return error;
    }
}
