/*
 * Stand-in for the advertising-id service's error: the service is not here.
 */
package exceptions;

public class AdvertisingException extends Exception {
}
