/*
 * Models a member account: the identity fields are fixed, amountLeft can grow through topUp, and a
 * card is assigned by assignNfc, which returns a new copy. Equality covers only the identity
 * fields, so balance changes leave equals and hashCode unaffected.
 */
package com.vellanex.drivingrange.shop;

import java.util.Objects;

/**
 * This class represents a member. If a value is 0 or ""(empty String) it means the field has no value.
 */
public class Member {
	private final int id;
	private final String golfId;
	private final String firstName;
	private final String lastName;
	private final String email;
	private final String nfcCard;
	/**
	 * The only mutable field; topUp changes it in place.
	 */
	private long amountLeft;
	private final int bonusLeft;
	private final int basketsLeft;

	public Member(int id, String golfId, String firstName, String lastName, String email, String nfcCard, long amountLeft, int bonus,
				  int basketsLeft) {
		super();
		this.id = id;
		this.golfId = golfId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.nfcCard = nfcCard;
		this.amountLeft = amountLeft;
		this.bonusLeft = bonus;
		this.basketsLeft = basketsLeft;
	}

	public int getId() {
		return id;
	}

	/**
	 * This method grabs golf_id_number of the user
	 * @return "golf_id_number"
	 */
	public String getGolfId() {
		return golfId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}

	public String getNfcCardNumber() {
		return nfcCard;
	}

	public long getAmountLeft() {
		return amountLeft;
	}

	public int getBonusLeft() {
		return bonusLeft;
	}

	public int getBasketsLeft() {
		return basketsLeft;
	}

	public void topUp(long amount) {
		amountLeft += amount;
	}

	public void topUp(Product product) throws NegativeAmountTopUpException {
		// A negative extra amount is rejected before any balance change, leaving amountLeft
		// untouched.
		if (product.getExtraAmount() < 0) {
			throw new NegativeAmountTopUpException();
		}
		// Casting price to long before adding keeps the sum from overflowing int; e.g. price 500
		// with extra 50 raises amountLeft by 550.
		topUp((long) product.getPrice() + product.getExtraAmount());
	}

	@Override public int hashCode() {
		return Objects.hash(golfId, id, email, nfcCard, firstName, lastName);
	}

	@Override public boolean equals(Object obj) {
		if (obj == null) return false;
		if (obj instanceof Member) {
			var other = (Member) obj;
			// Balances are not compared, so a member before and after a top-up stays equal and
			// keeps the same hash.
			return Objects.equals(other.golfId, golfId) && other.id == id && Objects.equals(other.email, email) && Objects
					.equals(other.nfcCard, nfcCard) && Objects.equals(other.firstName, firstName) && Objects
					.equals(other.lastName, lastName);
		}
		else return false;
	}

	public Member assignNfc(String newNfcId) {
		// Copies every field, balances included, together with the new card number; the receiver
		// is not changed.
		return new Member(id, golfId, firstName, lastName, email, newNfcId, amountLeft, bonusLeft, basketsLeft);
	}
}
