package com.vellanex.drivingrange.shop;

/**
 * This class represents an exception that should be thrown when a top up with a negative amount is tried
 */
public class NegativeAmountTopUpException extends Exception {

}
