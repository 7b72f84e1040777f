/*
 * Request that sends a payment reference, the payer's phone and e-mail, and a Base64 signature
 * image under the keys refpay, phone, mail and image.
 */
package ua.renlalix.mercurypay.model;

import java.util.HashMap;

public class CheckRequest extends ApiRequest {

	private String refpay;
	private String phonePayer;
	private String emailPayer;
	private String signBase64;
	
	public CheckRequest(String oper, String refpay, String phone, String email, String signBase64)
	{
		super(oper);
		this.refpay = refpay;
		this.phonePayer = phone;
		this.emailPayer = email;
		this.signBase64 = signBase64;
	}
	
	@Override
	public HashMap<String, String> getParams() 
	{			
		// A new map is built on each call, so APIOperation can add imei and sid to it without
		// changing this request.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("refpay", refpay);
		params.put("phone", phonePayer);
		params.put("mail", emailPayer);
		params.put("image", signBase64);
		return params;
	}
	
}
