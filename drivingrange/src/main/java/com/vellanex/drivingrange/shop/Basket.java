/*
 * Holds one basket offer as an immutable value: its index, price, ball count and default flag.
 */
package com.vellanex.drivingrange.shop;

import java.util.Objects;

/**
 * This class represents a basket combination (price and number of balls)
 */
public class Basket {
	private final int indexKey;
	private final int price;
	private final int numberOfBalls;
	private final boolean isDefault;

	public Basket(int idx, int price, int numberOfBalls, boolean isDefault) {
		indexKey = idx;
		this.price = price;
		this.numberOfBalls = numberOfBalls;
		this.isDefault = isDefault;
	}

	public int getIndexKey() {
		return indexKey;
	}

	public int getPrice() {
		return price;
	}

	public int getNumberOfBalls() {
		return numberOfBalls;
	}

	public boolean isDefault() {
		return isDefault;
	}

	@Override public int hashCode() {
		return Objects.hash(indexKey, price, numberOfBalls, isDefault);
	}

	/**
	 * Equality and hash both use all four fields, so two baskets with the same price and balls but
	 * a different index or default flag are different values and different keys.
	 */
	@Override public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj instanceof Basket) {
			var other = (Basket) obj;
			return other.indexKey == indexKey && other.price == price && other.numberOfBalls == numberOfBalls && other.isDefault == isDefault;
		}
		return false;
	}
}
