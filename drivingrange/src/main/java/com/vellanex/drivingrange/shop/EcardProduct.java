/*
 * Holds the details of one digital ecard product as an immutable value object. Every field is set
 * once in the constructor and only read back through getters, with validTo and portalSale kept as
 * the raw strings given.
 */
package com.vellanex.drivingrange.shop;

import java.util.Objects;

/**
 * This class represents a model to be filled with the details for a specific digital ecard product (denomination)
 */
public class EcardProduct {
	private final int id;
	private final String guid;
	private final String name;
	private final String type;
	private final int uses;
	private final int dailyUses;
	private final int frequencyUses;
	private final int frequencyMinutes;
	private final String validTo;
	private final int price;
	private final int vat;
	private final String portalSale;

	public EcardProduct(int id, String guid, String name, String type, int uses, int dailyUses, int frequencyUses, int frequencyMinutes,
						 String validTo, int price, int vat, String portalSale) {
		this.id = id;
		this.guid = guid;
		this.name = name;
		this.type = type;
		this.uses = uses;
		this.dailyUses = dailyUses;
		this.frequencyUses = frequencyUses;
		this.frequencyMinutes = frequencyMinutes;
		this.validTo = validTo;
		this.price = price;
		this.vat = vat;
		this.portalSale = portalSale;
	}

	public int getId() {
		return id;
	}

	public String getGuid() {
		return guid;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public int getUses() {
		return uses;
	}

	public int getDailyUses() {
		return dailyUses;
	}

	public int getFrequencyUses() {
		return frequencyUses;
	}

	public int getFrequencyMinutes() {
		return frequencyMinutes;
	}

	public String getValidTo() {
		return validTo;
	}

	public int getPrice() {
		return price;
	}

	public int getVat() {
		return vat;
	}

	public String getPortalSale() {
		return portalSale;
	}

	@Override public boolean equals(Object o) {
		if (this == o) return true;
		// The getClass comparison means an instance of a subclass never equals an EcardProduct,
		// even with identical fields.
		if (o == null || getClass() != o.getClass()) return false;
		EcardProduct that = (EcardProduct) o;
		// All twelve fields take part, with null strings compared through Objects.equals, matching
		// the set used in hashCode so equal products hash alike.
		return id == that.id && uses == that.uses && dailyUses == that.dailyUses && frequencyUses == that.frequencyUses && frequencyMinutes == that.frequencyMinutes && price == that.price && vat == that.vat && Objects.equals(guid, that.guid) && Objects
				.equals(name, that.name) && Objects.equals(type, that.type) && Objects.equals(
				validTo, that.validTo) && Objects.equals(portalSale, that.portalSale);
	}

	@Override public int hashCode() {
		// Objects.hash runs over the same twelve fields as equals and boxes each of them into a
		// new array on every call.
		return Objects.hash(id, guid, name, type, uses, dailyUses, frequencyUses, frequencyMinutes, validTo, price, vat, portalSale);
	}
}
