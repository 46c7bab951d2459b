/*
 * Enumerates four connection states; no transitions are defined here.
 */
package unnamed;

public enum ConnectionState {
    eNotConnected,
    eConnected,
    eLoggedIn,
    eUnAuthorized
}
