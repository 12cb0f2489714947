/*
 * Empty abstract marker class with no members or behaviour.
 */
package com.zaltatro.app.smile;

public abstract class LayoutListenerHelper {
}
