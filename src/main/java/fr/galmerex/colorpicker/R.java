package fr.galmerex.colorpicker;

public final class R {
    private R() {
    }
}
