package ua.renlalix.decoder;

/**
 * Masked card result that also carries the transaction id.
 */
public class SecuredCard extends MaskedCard {
    public final String transactionId;

    public SecuredCard(final String securedCardNumber, final String transactionId, final short yearInt, final short monthInt) {
        super(securedCardNumber, yearInt, monthInt);
        this.transactionId = transactionId;
    }
}
