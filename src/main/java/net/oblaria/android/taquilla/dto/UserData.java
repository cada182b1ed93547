/*
 * Serializable profile of one user: identifiers, name, registration time, avatar, custom field
 * values and counters. Most fields are public and also have accessors. tickets is private and can
 * be reached only through its getter and setter, which store and return the array reference
 * directly, with no copy and no check.
 */
package net.oblaria.android.taquilla.dto;

import java.io.Serializable;

/*
 * Configuración del usuario.
 */

public class UserData implements Serializable {
    /**
     * DoCheckinAddTmpItemTask sends this as iddispositivo and sets it as the device id on each
     * checkin item.
     */
    public String uuid;
    public String email;
    public String nombre;
    public String extuid;
    public Long fRegistro;
    public String avatar;
    public UserDataField[] userDataFields;
    /**
     * DoCheckinAddTmpItemTask loops over this array and overwrites a matched counter's valor in
     * place once its post is accepted; a null array makes that task return false.
     */
    public ContadorUsuario[] userCounters;
    private TicketUserData[] tickets;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getExtuid() {
        return extuid;
    }

    public void setExtuid(String extuid) {
        this.extuid = extuid;
    }

    public ContadorUsuario[] getUserCounters() {
        return userCounters;
    }

    public void setUserCounters(ContadorUsuario[] userCounters) {
        this.userCounters = userCounters;
    }

    public UserDataField[] getUserDataFields() {
        return userDataFields;
    }

    public void setUserDataFields(UserDataField[] userDataFields) {
        this.userDataFields = userDataFields;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Long getFRegistro() {
        return fRegistro;
    }

    public void setFRegistro(Long fRegistro) {
        this.fRegistro = fRegistro;
    }

    public TicketUserData[] getTickets() {
        return tickets;
    }

    public void setTickets(TicketUserData[] tickets) {
        this.tickets = tickets;
    }
}
