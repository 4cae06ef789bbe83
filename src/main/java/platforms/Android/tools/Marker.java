/*
 * Declares an empty package-private class with no members.
 */
package platforms.Android.tools;

class Marker {};
