/*
 * Request that sends a terminal id, a payment id and a payment operation under the keys terminal,
 * operid and oper.
 */
package ua.renlalix.mercurypay.model;

import java.util.HashMap;

public class GetPaymentRequest extends ApiRequest {

	private String terminalId;
	private String paymentIdMercury;
	private String paymentOperation;

	public GetPaymentRequest(String oper, String terminalId, String paymentIdMercury, String paymentOperation) 
	{
		super(oper);
		this.terminalId = terminalId;
		this.paymentIdMercury = paymentIdMercury;
		this.paymentOperation = paymentOperation;
	}

	@Override
	public HashMap<String, String> getParams() 
	{			
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("terminal", terminalId);
		params.put("operid", paymentIdMercury);
		// This "oper" parameter is separate from the operation name passed to super, which only
		// forms the URL path.
		params.put("oper", paymentOperation);
		return params;
	}

}
