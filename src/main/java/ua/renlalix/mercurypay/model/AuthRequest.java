/*
 * Request for an operation named by the caller whose getParams returns null instead of a map.
 */
package ua.renlalix.mercurypay.model;

import java.util.HashMap;

public class AuthRequest extends ApiRequest 
{

	public AuthRequest(String oper) 
	{
		super(oper);
	}

	@Override
	public HashMap<String, String> getParams() 
	{
		return null;
	}
 
}
