/*
 * Implements ShopResource entirely in memory: every call answers from fixed objects built in the
 * code and no server is contacted. login picks a User by the e-mail prefix and stores it in an
 * AtomicReference that getUser reads and logout clears. The other methods take the user as an
 * argument and only check it for null; they never consult the stored one. The top-up methods build
 * a new Member from the given one and apply the top-up to that new object, so the passed member is
 * not the one changed.
 */
package com.vellanex.drivingrange.shop.api;

import com.vellanex.drivingrange.shop.Basket;
import com.vellanex.drivingrange.shop.CreateMember;
import com.vellanex.drivingrange.shop.EcardProduct;
import com.vellanex.drivingrange.shop.InvalidRequestException;
import com.vellanex.drivingrange.shop.Member;
import com.vellanex.drivingrange.shop.NegativeAmountTopUpException;
import com.vellanex.drivingrange.shop.Product;
import com.vellanex.drivingrange.shop.ShopResource;
import com.vellanex.drivingrange.shop.User;
import com.vellanex.drivingrange.shop.UserNotExistsException;
import com.vellanex.drivingrange.shop.UserType;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LocalShopResource implements ShopResource {

    private final static Logger LOG = LoggerFactory.getLogger(LocalShopResource.class);

    /**
     * Holds the logged-in user; null means nobody is logged in, which getUser reports as an empty
     * Optional.
     */
    private AtomicReference<User> user = new AtomicReference<>();

    @Override
    public Optional<User> login(String email, String password) throws InvalidRequestException {
        // Null arguments count as a malformed request and throw. Present but unusable values are a
        // failed login instead: "ab" with any password, or "a@b" with "", returns empty, while
        // "a@b" with "x" succeeds.
        if (email == null || password == null) {
            throw new InvalidRequestException();
        }

        if (!email.contains("@") || password.length() == 0) {
            return Optional.empty();
        }

        User chosenUser = chooseUser(email);
        // Overwrites any earlier login, so only the latest user is kept.
        this.user.set(chosenUser);
        return Optional.of(chosenUser);
    }

    // The e-mail prefix decides which kind of demo user is returned.
    private User chooseUser(String email) {
        // startsWith is case-sensitive, so "Uses@x" does not match here and falls through to the
        // default user.
        if (email.startsWith("uses")) {
            return new User("sessionId", "Demo Driving Range", "Example Street 1", "1000", "Sampletown", "DK", "Uses User", UserType.USES, Arrays.asList(new Basket(1, 10, 50, false),
                                                                                                                                                         new Basket(2, 15, 80, false)));
        }
        if (email.startsWith("ball")) {
            return new User("sessionId", "Demo Driving Range", "Example Street 1", "1000", "Sampletown", "DK", "Test User", UserType.BALLMONEY, Arrays.asList(new Basket(1, 10, 50, false),
                                                                                                                                                            new Basket(2, 15, 80, false)));
        }
        // Any other address, such as "x@y", gets a USES user built with the constructor that takes
        // no basket list.
        return new User("sessionId", "Demo Driving Range", "Example Street 1", "1000", "Sampletown", "DK", "Test User", UserType.USES);
    }

    @Override
    public void logout() {
        user.set(null);
    }

    @Override
    public Optional<User> getUser() {
        return Optional.ofNullable(user.get());
    }

    @Override
    public Optional<Member> findMember(User user, String searchString, String country) throws InvalidRequestException {
        if (user == null) {
            throw new UserNotExistsException();
        }
        // A search starting with "-" is rejected as invalid and an empty search finds nothing. Any
        // other text, e.g. "abc", returns the same fixed member whatever the country.
        if (searchString == null || searchString.startsWith("-")) {
            throw new InvalidRequestException();
        }
        if (searchString.equals("")) {
            return Optional.empty();
        }
        return Optional.of(new Member(1, "123", "Test", "Testable", "test@test.com", "1234nfc", 200L, 50, 10));
    }

    @Override
    public List<Product> findProducts(User user) throws UserNotExistsException {
        if (user == null) {
            throw new UserNotExistsException();
        }
        // The same four products are returned for every non-null user.
        return Arrays.asList(new Product(1, "guid1", "Product 1", 10, 25, 23, ""),
                             new Product(2, "guid2", "Product 2", 20, 60, 23, ""),
                             new Product(3, "guid3", "Product 3", 30, 90, 23, ""),
                             new Product(4, "guid4", "Product 4", 40, 120, 23, ""));
    }

    @Override
    public boolean sendSms(User user, String countryCode, String number, int codes, int uses, Basket basket) throws InvalidRequestException {
        if (user == null || basket == null) {
            throw new InvalidRequestException("Invalid request for SMS");
        }
        // No message is sent; the request is only logged, and the result is true whenever user and
        // basket are non-null.
        LOG.info("Send sms to: {} {}, number of codes: {}, number of uses: {}, basket: {}", countryCode, number, codes, uses, basket.getNumberOfBalls());
        return true;
    }

    @Override
    public Optional<Member> topupMember(User user, Member member, Product product) throws InvalidRequestException {
        if (user == null) {
            throw new UserNotExistsException();
        }
        // A missing member or product yields an empty result rather than an exception, unlike a
        // missing user.
        if(member == null || product == null) {
            return Optional.empty();
        }

        // The top-up is applied to this new Member, not to the caller's object.
        Member newMember = new Member(member.getId(),
                                      member.getGolfId(),
                                      member.getFirstName(),
                                      member.getLastName(),
                                      member.getEmail(),
                                      member.getNfcCardNumber(),
                                      member.getAmountLeft(),
                                      member.getBonusLeft(),
                                      member.getBasketsLeft());
        try {
            newMember.topUp(product);
            LOG.info("Member: {}, toppedup by: {}, balance: {}", newMember.getGolfId(), product.getProductName(), newMember.getAmountLeft());
        } catch (NegativeAmountTopUpException e) {
            throw new InvalidRequestException();
        }
        return Optional.of(newMember);
    }

    @Override
    public Optional<Member> topupMemberWithAmount(User user, Member member, long amount) throws InvalidRequestException {
        if (user == null) {
            throw new UserNotExistsException();
        }
        if (member == null) {
            return Optional.empty();
        }
        Member newMember = new Member(member.getId(),
                                      member.getGolfId(),
                                      member.getFirstName(),
                                      member.getLastName(),
                                      member.getEmail(),
                                      member.getNfcCardNumber(),
                                      member.getAmountLeft(),
                                      member.getBonusLeft(),
                                      member.getBasketsLeft());
        // The amount goes straight to Member.topUp(long), with no try block, and the resulting
        // balance is logged.
        newMember.topUp(amount);
        LOG.info("Member: {}, toppedup by: {}, balance: {}", newMember.getGolfId(), amount, newMember.getAmountLeft());
        return Optional.of(newMember);
    }

    @Override
    public boolean topupEcard(User usesUser, Member member, EcardProduct ecardProduct) {
        // Success only means all three arguments were non-null; nothing is stored or changed.
        return usesUser != null && member != null && ecardProduct != null;
    }

    @Override
    public boolean disconnectNfcCard(User user, String nfcNumber) {
        // As with topupEcard, the result only reflects whether both arguments were non-null.
        return user != null && nfcNumber != null;
    }

    @Override
    public Optional<Member> createMember(CreateMember createMember) {
        // Every created member gets id 1 and the value "12345", whatever the request holds.
        return Optional.of(createMember.parseToMember(1, "12345"));
    }
}
