/*
 * Single-method contract that turns a SourceStore into an untyped result.
 */
package app.core;

public interface Converter {
    Object convert(SourceStore source);
}
