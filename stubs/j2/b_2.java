/*
 * Stand-in for a type of the crash-reporting SDK under its shrunk name, which the served SDK does
 * not carry: a value that a_2 holds.
 */
package j2;

public class b_2 {
}
