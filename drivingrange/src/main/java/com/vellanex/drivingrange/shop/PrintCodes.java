/*
 * Holds receipt codes with a display-ready validity time and basket text; the constructor copies
 * the code list and reformats the date once.
 */
package com.vellanex.drivingrange.shop;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the codes to print on a receipt together with their validity date
 */
public class PrintCodes {
	private final List<String> codes;
	private final String validTo;
	private final String basketPriceText;

	public PrintCodes(List<String> codes, String validDate, String basketPriceText) {
		this.codes = new ArrayList<>(codes);
		this.validTo = applyValidToDate(validDate);
		this.basketPriceText = basketPriceText;
	}

	private String applyValidToDate(String validDate) {
		// Expects "yyyy-MM-dd HH:mm" and reorders it to day-month-year with the time kept; any
		// other layout throws DateTimeParseException out of the constructor.
		var date = LocalDateTime.parse(validDate, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
		return date.format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm"));
	}

	public List<String> getCodes() {
		return codes;
	}

	public String getValidTo() {
		return validTo;
	}

	public String getBasketPriceText() {
		return basketPriceText;
	}
}
