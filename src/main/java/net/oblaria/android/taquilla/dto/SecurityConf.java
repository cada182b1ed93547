/*
 * Bundles the signing key and node name with the SignData, form-field and ticket-category arrays.
 */
package net.oblaria.android.taquilla.dto;

public class SecurityConf {
    public String signKey; // <- clave de firma
    public String nodeName;
    public SignData[] signData;
    public CustomFormField[] acffs;
    public TicketCategoriaEvento[] tickets;
}
