/*
 * An empty package-private final class with no members.
 */
package ru.alvetro.java;

final class SessionContext {

}
