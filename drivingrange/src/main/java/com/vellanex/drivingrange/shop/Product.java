/*
 * Holds one top-up product as an immutable value; Member.topUp reads its price and extraAmount to
 * credit a balance.
 */
package com.vellanex.drivingrange.shop;

import java.util.Objects;

/**
 * This class represents a Product(denomination) that is used to top up a member account
 */
public class Product {
	private final int id;
	private final String guid;
	private final String productName;
	private final int price;
	/**
	 * Added on top of price when a member is credited; Member.topUp refuses a negative value.
	 */
	private final int extraAmount;
	private final int vat;
	private final String portalSale;

	public Product(int id, String guid, String productName, int price, int extraAmount, int vat, String portalSale) {
		this.id = id;
		this.guid = guid;
		this.productName = productName;
		this.price = price;
		this.extraAmount = extraAmount;
		this.vat = vat;
		this.portalSale = portalSale;
	}

	public int getId() {
		return id;
	}

	public String getGuid() {
		return guid;
	}

	public String getProductName() {
		return productName;
	}

	public int getPrice() {
		return price;
	}

	public int getExtraAmount() {
		return extraAmount;
	}

	public int getVat() {
		return vat;
	}

	public String getPortalSale() {
		return portalSale;
	}

	@Override public int hashCode() {
		return Objects.hash(id, guid, productName, price, extraAmount, vat, portalSale);
	}

	/**
	 * Compares all seven fields, the same set hashed in hashCode; the instanceof check rejects
	 * null and non-Product objects before the cast.
	 */
	@Override public boolean equals(Object obj) {
		if (!(obj instanceof Product)) return false;

		var other = (Product) obj;
		return id == other.id && guid.equals(other.guid) && productName.equals(other.productName) && price == other.price && extraAmount == other.extraAmount && vat == other.vat && portalSale.equals(other.portalSale);
	}
}
