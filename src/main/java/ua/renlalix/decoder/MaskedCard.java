package ua.renlalix.decoder;

/**
 * A read card as it may be shown: the masked number and the expiry.
 */
public class MaskedCard {
    public final String pan;
    public final short year;
    public final short month;

    public MaskedCard(final String pan, final short year, final short month) {
        this.pan = pan;
        this.year = year;
        this.month = month;
    }
}
