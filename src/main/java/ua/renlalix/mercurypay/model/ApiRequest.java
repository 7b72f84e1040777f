/*
 * Base for API requests. It holds the operation name used as the URL path, the raw response stored
 * after the call, and the parameters a subclass supplies through getParams.
 */
package ua.renlalix.mercurypay.model;

import java.util.HashMap;

public abstract class ApiRequest
{

	private String responce;
	private String oper;

	
	public ApiRequest(String oper)
	{
		this.oper = oper;
	}

	public String getResponce()
	{
		return responce;
	}
	
	public void setResponce(String responce)
	{
		this.responce = responce;
	}
	
	public String getOper()
	{
		return oper;
	}
 
	public abstract HashMap<String, String> getParams();

}
