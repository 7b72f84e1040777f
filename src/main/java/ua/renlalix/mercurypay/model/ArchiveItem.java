/*
 * Read-only record of one archived payment as shown by ArchiveAdapter. It holds the status code,
 * date-time text, details, amount, currency, receiver and order number. All fields are set once in
 * the constructor and read only through getters.
 */
package ua.renlalix.mercurypay.model;

public class ArchiveItem {
	private String dateTime;
	private String details;
	private double amount;
	private String currency;
	private String receiver;
	private String status;
	private String numzakaza;

	/**
	 * Status comes first in the argument list, before dateTime, which differs from the order the
	 * fields are declared in.
	 */
	public ArchiveItem(String status, String dateTime, String details, double amount, String currency, String receiver, String numzakaza) {
		this.status = status;
		this.dateTime = dateTime;
		this.details = details;
		this.amount = amount;
		this.currency = currency;
		this.receiver = receiver;
		this.numzakaza = numzakaza;
	}

	public String getReceiver() {
		return receiver;
	}

	public String getStatus() {
		return status;
	}

	public String getDateTime() {
		return dateTime;
	}

	public String getDetails() {
		return details;
	}

	public double getAmount() {
		return amount;
	}

	public String getCurrency() {
		return currency;
	}

	public String getNumzakaza() {
		return numzakaza;
	}
}
