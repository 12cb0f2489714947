/*
 * An empty abstract class with no fields, constructors or methods.
 */
package com.zaltatro.app;

public abstract class MessageSaveActivity$$ExternalSyntheticApiModelOutline0 {
}
