/*
 * Collects the input for a new member and normalizes a missing gender and birth date in the
 * constructor. The result becomes the JSON request body through parseToJson or a local Member
 * through parseToMember.
 */
package com.vellanex.drivingrange.shop;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * This class represents the data needed to create a new member
 */
public class CreateMember {
	private final String memberNumber;
	private final String firstName;
	private final String lastName;
	private final Gender gender;
	private final String country;
	private final String birthDate; // yyyy-MM-dd
	private final String email;
	private final String phone;

	public enum Gender {
		MALE, FEMALE, NONE;

		/**
		 * Gives the value written under "sex": "m" for MALE, "" for NONE and "f" for FEMALE.
		 */
		@Override public String toString() {
			if(equals(Gender.MALE)) return "m";
			if(equals(Gender.NONE)) return "";
			return "f";
		}
	}

	public CreateMember(String memberNumber, String firstName, String lastName, Gender gender, String country, LocalDate birthDate,
						String email, String phone) {
		this.memberNumber = memberNumber;
		this.firstName = firstName;
		this.lastName = lastName;
		this.gender = constructGender(gender);
		this.country = country;
		this.birthDate = constructBirthDate(birthDate);
		this.email = email;
		this.phone = phone;
	}

	private String constructBirthDate(LocalDate date) {
		// A missing date is stored as an empty string; otherwise it becomes year-month-day with
		// dashes.
		if(date == null) return "";
		return date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
	}

	private Gender constructGender(Gender gender) {
		// Null becomes NONE, so parseToJson can call toString without a null check and writes an
		// empty value.
		if(gender == null) return Gender.NONE;
		return gender;
	}

	public ObjectNode parseToJson(ObjectMapper mapper) {
		var node = mapper.createObjectNode();
		node.put("member_number", memberNumber);
		node.put("first_name", firstName);
		node.put("last_name", lastName);
		node.put("sex", gender.toString());
		node.put("country", country);
		node.put("birth_date", birthDate);
		node.put("email", email);
		node.put("phone", phone);

		return node;
	}

	public Member parseToMember(int id, String golfId) {
		// The new Member gets the given id and golfId with an empty card and zero balances;
		// memberNumber, gender, country, birth date and phone are not carried over.
		return new Member(id, golfId, firstName, lastName, email, "", 0, 0, 0);
	}
}
