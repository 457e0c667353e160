/*
 * The members of the shared helpers that UiFactory lacks; its static calls to UiFactory's members
 * resolve there through the subclass.
 */
package app.core;

public class ContextHelper extends UiFactory {
}
