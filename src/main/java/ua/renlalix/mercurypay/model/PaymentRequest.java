/*
 * Request for a card payment. It sends either the raw card track or, when no track is given, the
 * card number with its expiry. The phone, terminal, amount, currency, payment reference, payment
 * id and operation are always sent.
 */
package ua.renlalix.mercurypay.model;

import java.util.HashMap;

public class PaymentRequest extends ApiRequest {

	private String terminalId;
	private String cardNumber;
	private String phonePayer;
	private String track;
	private double amount;
	private String currency;
	private String refpay;
	private String paymentIdMercury;
	private String paymentOperation;
	private final String expd;
	
	public PaymentRequest(
			String operation, 
			String terminalId, 
			String cardNumber, 
			String track, 
			String phonePayer, 
			double amount, 
			String currency, 
			String refpay, 
			String paymentIdMercury, 
			String paymentOperation,
			String expd) 
	{
		super(operation);
		this.track = track;
		this.phonePayer = phonePayer;
		this.amount = amount;
		this.currency = currency;
		this.terminalId = terminalId;
		this.cardNumber = cardNumber;
		this.refpay = refpay;
		this.paymentIdMercury = paymentIdMercury;
		this.paymentOperation = paymentOperation;
		this.expd = expd;
	}

	@Override
	public HashMap<String, String> getParams() 
	{			
		HashMap<String, String> params = new HashMap<String, String>();	
		// A null or empty track means the card number and expiry are sent as "card" and "expd",
		// and "track" is left out. Only one form of card data is sent.
		if(track != null && track.length() > 0)
		{
			params.put("track", track);
		}
		else
		{
			params.put("expd", expd);
			params.put("card", this.cardNumber);
		}		
		params.put("phone", this.phonePayer);
		params.put("terminal", this.terminalId);
		// String.valueOf uses Java's double text, so 25.5 becomes "25.5" and 100 becomes "100.0".
		params.put("amt", String.valueOf(this.amount));
		params.put("ccy", this.currency);
		params.put("refpay", this.refpay);
		params.put("operid", this.paymentIdMercury);
		// This "oper" value differs from the operation given to super, which only names the URL
		// path.
		params.put("oper", this.paymentOperation);

		return params;
	}

}
