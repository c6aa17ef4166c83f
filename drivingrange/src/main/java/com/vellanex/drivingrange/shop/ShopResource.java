package com.vellanex.drivingrange.shop;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * This interface is the base for the whole system.
 * It works with Member, User, Product, Basket, PrintCodes - look into the respective classes for more information
 */
public interface ShopResource {

	/**
	 * Returns a user with access to the system
	 * 
	 * @param userName - the username in the system
	 * @param password - the user password
	 * @return the logged in user
	 * @throws InvalidRequestException - if the request was unsuccessful
	 */
	Optional<User> login(String userName, String password) throws InvalidRequestException;

	/**
	 * Frees up the resources from the memory
	 */
	default void logout() {}

	/**
	 * User will be set up after a successful login request. Returns that user. 
	 * @return Optional(User)
	 */
	default Optional<User> getUser() {
		// Empty here means no user is logged in. Implementations that keep a session override
		// this.
		return Optional.empty();
	}

	/**
	 * Returns a member tied to the specified user
	 * 
	 * @param user - user logged in the system
	 * @param searchString - the value to be searched for(golf id or card number)
	 * @param country - the country of the member's golf id
	 * @return the found member
	 * @throws InvalidRequestException - if user does not have credentials or no user is specified
	 */
	Optional<Member> findMember(User user, String searchString, String country) throws InvalidRequestException;

	/**
	 * Returns the products(denominations)
	 * 
	 * @param user - user logged in the system
	 * @return list of products model.
	 * @throws InvalidRequestException - if user does not have credentials or no user is specified
	 */
	List<Product> findProducts(User user) throws InvalidRequestException;
	
	/**
	 * Returns the digital ecard products(denominations) optional
	 * 
	 * @param user - user logged in the system
	 * @return list of digital ecard products(denominations) models.
	 * @throws InvalidRequestException - if user does not have credentials or no user is specified
	 */
	default Optional<List<EcardProduct>> findEcardProducts(User user) throws InvalidRequestException {
		// Empty means this resource offers no ecard products at all, which is not the same as an
		// empty list.
		return Optional.empty();
	}

	/**
	 * Tops up a member with the specified product
	 * 
	 * @param user - user logged in the system
	 * @param member - the member that will be topped up
	 * @param product - the member will be topped up with this product
	 * @return updated member(card) in the system. None, if member is not present
	 * @throws InvalidRequestException - if user does not have credentials or no user is specified
	 */
	Optional<Member> topupMember(User user, Member member, Product product) throws InvalidRequestException;

	/**
	 * Tops up a digital ecard with the specified product
	 * 
	 * @param usesUser - user logged in the system
	 * @param member - the member that will be topped up
	 * @param ecardProduct - digital ecard product
	 * @return true if successful, false otherwise
	 * @throws InvalidRequestException - if user does not have credentials or no user is specified
	 */
	default boolean topupEcard(User usesUser, Member member, EcardProduct ecardProduct) throws InvalidRequestException {
		// By default every ecard top-up is refused.
		return false;
	}

	/**
	 * Tops up a digital ecard with the specified amount
	 * 
	 * @param user - user logged in the system
	 * @param member - the member that will be topped up
	 * @param topupAmount - digital ecard amount to top up
	 * @return true if successful, false otherwise
	 * @throws InvalidRequestException - if user does not have credentials or no user is specified
	 */
	default boolean topupEcard(User user, Member member, int topupAmount) throws InvalidRequestException {
		// Same refusal for the amount-based ecard top-up.
		return false;
	}

	/**
	 * Tops up a member with the amount specified
	 * 
	 * @param user - user logged in the system
	 * @param member - the member that will be topped up
	 * @param amount the amount with which the card will be topped up with
	 * @return updated member(card) in the system. None, if member is not present
	 * @throws InvalidRequestException - if user does not have credentials or no user is specified
	 */
	default Optional<Member> topupMemberWithAmount(User user, Member member, long amount) throws InvalidRequestException {
		// The default tops up nothing and reports the member as not present.
		return Optional.empty();
	}

	// Receipt
	default boolean sendSms(User user, String countryCode, String number, int codes, int uses, Basket basket) throws InvalidRequestException {
		// The default only checks that a user and a basket are given. Nothing is sent, and true
		// means the request was accepted.
		if(user == null || basket == null) throw new InvalidRequestException("Invalid request for SMS");
		return true;
	}

	/**
	 * Generates the codes to print on a receipt for the specified <code>basket</code>.
	 * 
	 * @param user - user logged in the system
	 * @param codes - number of codes
	 * @param uses - number of uses
	 * @param basket - the basket tied to the codes
	 *
	 * @return the codes to print
	 * @throws InvalidRequestException - if the number of codes or uses is negative
	 */
	default Optional<PrintCodes> generateReceipt(User user, int codes, int uses, Basket basket) throws InvalidRequestException {
		// Zero codes or uses are allowed; only negative counts are rejected.
		if (codes < 0 || uses < 0) throw new InvalidRequestException();
		// The default codes are fixed sample values, and the timestamp is local time to the
		// minute.
		return Optional.of(new PrintCodes(Arrays.asList("c1", "c2"), LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), "Basket"));
	}

	// NFC cards
	/**
	 * This method connects a member to a nfcCard 
	 * 
	 * @param user - user logged in the system
	 * @param member - member to connect
	 * @param nfcCardId - nfc card id
	 * @return Optional that wraps <code>Member</code> if card is not assigned, empty Optional otherwise
	 * @throws InvalidRequestException - if user does not have credentials or no user is specified
	 * @throws CardExistsException - if card is already assigned
	 */
	default Optional<Member> connectNfcCard(User user, Member member, String nfcCardId) throws InvalidRequestException, CardExistsException {
		// The default only checks the inputs and leaves the assignment to Member.assignNfc. It
		// never throws CardExistsException itself.
		if (user == null || member == null || nfcCardId == null) throw new InvalidRequestException("Invalid request for connecting card");
		return Optional.of(member.assignNfc(nfcCardId));
	}

	/**
	 * Disconnects the assigned card
	 * 
	 * @param user - user logged in the system
	 * @param nfcNumber -  nfc card id
	 * @return true if disconnection was successful, false otherwise
	 * @throws InvalidRequestException
	 */
	boolean disconnectNfcCard(User user, String nfcNumber) throws InvalidRequestException;

	// Create member
	/**
	 * Creates a member 
	 * 
	 * @param member - member to create
	 * @return member that is created.
	 * @throws InvalidRequestException - if creation was not successful
	 */
	default Optional<Member> createMember(CreateMember member) throws InvalidRequestException {
		// By default no member is created.
		return Optional.empty();
	}
}
