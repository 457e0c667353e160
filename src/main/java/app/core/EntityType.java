/*
 * Names ten entity kinds, BALANCES through CASH, in declaration order.
 */
package app.core;

public enum EntityType { BALANCES, TRANSACTIONS, NOTES, REASONS, CHANNELS, TAGS, MERCHANTS, COMMITMENTS, SOURCES, CASH }
