package ua.renlalix.decoder;

/**
 * A read card with its whole track.
 */
public class Card extends MaskedCard {
    public final String track;

    public Card(final String pan, final String track, final short year, final short month) {
        super(pan, year, month);
        this.track = track;
    }
}
