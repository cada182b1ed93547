package net.oblaria.android.taquilla.dto;

import java.io.Serializable;

/*
 * Configuración de un contador a añadir a los usuarios.
 */

public class ContadorUsuario implements Serializable {
    public Long idMonedero;
    public Integer valor;
}
