/*
 * Package-private class with no fields or behaviour, only a no-argument constructor.
 */
package platforms.Android;

class EmptyHolder {
	EmptyHolder() {
	}
}
