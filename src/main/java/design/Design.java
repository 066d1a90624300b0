/*
 * Declares an empty class that Icons uses by default to locate image resources.
 */
package design;

public class Design
{
}
