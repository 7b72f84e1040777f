package ua.renlalix.mercurypay.model;

import java.util.HashMap;

/**
 * Asks for the payments of the last days.
 */
public class ArchiveRequest extends ApiRequest {

	private int days;

	public ArchiveRequest(String oper, int days)
	{
		super(oper);
		this.days = days;
	}

	@Override
	public HashMap<String, String> getParams()
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("days", String.valueOf(days));
		return params;
	}

}
