package com.vellanex.drivingrange.shop;

/**
 * This class represents an exception that should be thrown when a specified card is already assigned
 */
public class CardExistsException extends Exception {

}
