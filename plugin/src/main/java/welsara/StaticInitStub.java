/*
 * Declares an empty public final class with no members of its own.
 */
package welsara;

public final class StaticInitStub {
}
