/*
 * Represents a logged-in user and the club data returned with it. The three constructors chain to
 * the full one, which fills clubId with 1 and baskets with an empty list when they are not given.
 * The basket list is exposed read-only, and equality ignores clubId and baskets.
 */
package com.vellanex.drivingrange.shop;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * This class represents the model for a user in the system. 
 */
public class User {
	private final String sessionId;
	private final int clubId;
	private final String clubName;
	private final String address;
	private final String postalCode;
	private final String city;
	private final String countryCode;
	private final String userName;
	private final UserType userType;
	private final List<Basket> baskets;

	public User(String sessionId, String clubName, String address, String postalCode, String city, String countryCode, String userName,
				UserType userType) {
		// Delegates with an empty basket list, which then gets the default club id of 1 from the
		// next constructor.
		this(sessionId, clubName, address, postalCode, city, countryCode, userName, userType, Collections.emptyList());
	}

	public User(String sessionId, String clubName, String address, String postalCode, String city, String countryCode, String userName,
				UserType userType, List<Basket> baskets) {
		this(sessionId, 1, clubName, address, postalCode, city, countryCode, userName, userType, baskets);
	}

	public User(String sessionId, int clubId, String clubName, String address, String postalCode, String city, String countryCode, String userName,
				UserType userType, List<Basket> baskets) {
		this.sessionId = sessionId;
		this.clubId = clubId;
		this.clubName = clubName;
		this.address = address;
		this.postalCode = postalCode;
		this.city = city;
		this.countryCode = countryCode;
		this.userName = userName;
		this.userType = userType;
		// Wrapped as an unmodifiable view, so callers of getBaskets cannot add or remove entries,
		// though the view still reflects later changes to the list passed in.
		this.baskets = Collections.unmodifiableList(baskets);
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getClubName() {
		return clubName;
	}

	public String getAddress() {
		return address;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getCity() {
		return city;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getUserName() {
		return userName;
	}

	public UserType getUserType() {
		return userType;
	}

	public List<Basket> getBaskets() {
		return baskets;
	}

	@Override public int hashCode() {
		// Hashes the same eight fields that equals compares and leaves out clubId and baskets, so
		// users differing only in those two are equal.
		return Objects.hash(sessionId, clubName, address, postalCode, city, countryCode, userName, userType);
	}

	@Override public boolean equals(Object obj) {
		if (!(obj instanceof User)) return false;

		var other = (User) obj;
		return sessionId.equals(other.sessionId) && clubName.equals(other.clubName) && address.equals(other.address) && postalCode
				.equals(other.postalCode) && city.equals(other.city) && countryCode.equals(other.countryCode) && userName.equals(other.userName)
				&& userType.equals(other.userType);
	}
}
