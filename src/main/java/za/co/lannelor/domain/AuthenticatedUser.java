/*
 * Carries the outcome of an authentication call in four independent fields with plain getters and
 * setters. Nothing ties them together: setting a token does not mark the user authenticated.
 * Whoever fills the instance must set the flag, id and error message each on its own, and readers
 * should check isUserAuthenticated rather than the token.
 */
package za.co.lannelor.domain;

/**
 * The result of a sign-in, registration or token check. A new instance is not authenticated and
 * has user id 0.
 */
public class AuthenticatedUser {
    private String authenticationToken;
    private boolean userAuthenticated = false;
    private int userId = 0;
    private String errorMessage;

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public boolean isUserAuthenticated() {
        return userAuthenticated;
    }

    public void setUserAuthenticated(boolean userAuthenticated) {
        this.userAuthenticated = userAuthenticated;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
