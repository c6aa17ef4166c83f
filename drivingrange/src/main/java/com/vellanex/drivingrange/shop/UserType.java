package com.vellanex.drivingrange.shop;

/**
 * This class represents the two user types supported. uses/ ball money
 */
public enum UserType {
	USES("uses"), BALLMONEY("ball money");

	private final String valueName;

	UserType(String name) {
		valueName = name;
	}

	public static UserType fromString(String string) {
		// Only the exact string "uses" maps to USES. Anything else, including null, yields
		// BALLMONEY.
		if("uses".equals(string)) return USES;
		else return BALLMONEY;
	}

	@Override public String toString() {
		return valueName;
	}

}
