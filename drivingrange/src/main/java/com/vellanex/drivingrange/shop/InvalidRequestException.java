package com.vellanex.drivingrange.shop;

/**
 * This class represents an exception that should be thrown when a request was unsuccessful.
 */
public class InvalidRequestException extends Exception{

	/**
	 * This is the superclass of UserNotExistsException, so catching it also covers that case.
	 */
	public InvalidRequestException() {
		super();
	}

	public InvalidRequestException(String message) {
		super(message);
	}
}
