package ua.renlalix.mercurypay.model;

import java.util.HashMap;

/**
 * Looks up a payment by terminal and operation id. The "oper" parameter is separate from the
 * endpoint name passed to super.
 */
public class GetPaymentRequest extends ApiRequest {

	private String terminalId;
	private String paymentIdMercury;
	private String paymentOperation;

	public GetPaymentRequest(String oper, String tId, String pId, String pO) 
	{
		super(oper);
		this.terminalId = tId;
		this.paymentIdMercury = pId;
		this.paymentOperation = pO;
	}

	@Override
	public HashMap<String, String> getParams() 
	{			
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("terminal", terminalId);
		params.put("operid", paymentIdMercury);
		params.put("oper", paymentOperation);
		return params;
	}

}
