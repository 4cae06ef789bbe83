/*
 * Declares an empty package-private class with no members or behavior.
 */
package norrolio.common.net;

class NetHelpers {
}
