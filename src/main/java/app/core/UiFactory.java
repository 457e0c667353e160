/*
 * Shared view builders and stored settings: dp and colour lookups, layouts, texts, cards and
 * typefaces for screens built in code, and the theme, language, calendar and currency choices that
 * the settings dialog stores and every screen reads.
 */
package app.core;

public class UiFactory {
}
