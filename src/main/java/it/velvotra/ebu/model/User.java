/*
 * Carries the registration form's values through setters only; with no getters, Gson reads the
 * private fields directly, so the JSON keys are the field names, such as nome, cognome and
 * cellulare, which the registration test reads back.
 */
package it.velvotra.ebu.model;

import java.util.Date;

/**
 * Registration payload, posted as JSON by NetworkManager.registerUser.
 */
public class User {
    private String nome;
    private String cognome;
    private String email;
    private String cellulare;
    private Date registrationDate;
    /**
     * An unset flag is null, not false.
     */
    private Boolean privacy;
    private Boolean terms;

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setCognome(String cognome) {
        this.cognome = cognome;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCellulare(String cellulare) {
        this.cellulare = cellulare;
    }

    public void setRegistrationDate(Date registrationDate) {
        this.registrationDate = registrationDate;
    }

    public void setPrivacy(Boolean privacy) {
        this.privacy = privacy;
    }

    public void setTerms(Boolean terms) {
        this.terms = terms;
    }
}
