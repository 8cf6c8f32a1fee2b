/*
 * Mutable holder for one Double scale, set at construction or later.
 */
package it.velvotra.ebu.model;

public class TextScale {
    private Double scale;

    public TextScale(Double scale){
        this.scale = scale;
    }

    public Double getScale() {
        return scale;
    }

    public void setScale(Double scale) {
        this.scale = scale;
    }
}
