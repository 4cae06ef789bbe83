/*
 * Checked exception type with no fields or extra constructors.
 */
package platforms.render;

public class PlatformException extends Exception {}
