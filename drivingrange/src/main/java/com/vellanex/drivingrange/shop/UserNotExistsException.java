package com.vellanex.drivingrange.shop;

/**
 * This class represents an exception that should be thrown when specified user does not exist.
 */
public class UserNotExistsException extends InvalidRequestException{

}
