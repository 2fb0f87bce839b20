/*
 * Stand-in for a type of the crash-reporting SDK, which is not served: a value that a_2 holds.
 */
package j2;

public class b_2 {
}
