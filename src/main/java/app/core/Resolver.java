/*
 * Callback contract that derives an object from a given DataSource.
 */
package app.core;

public interface Resolver {
    Object resolve(DataSource session);
}
