/*
 * Chooses whether a successful login inserts or updates the stored account.
 */
package app.login;

public enum LoginType {
    LOGINTYPE_NEWLOGIN,
    LOGINTYPE_OLDLOGIN
}
