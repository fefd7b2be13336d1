package za.co.lannelor.domain;

import za.co.lannelor.LannelorApplication;

/**
 * The user who made a highlight, note or bookmark (their createdBy). A new User is the user signed
 * in now; the JSON sent to the server carries the id and user name.
 */
public class User {
    private int id;
    private String userName;

    public User() {
        this.id = LannelorApplication.getInstance().getUserManager().getUserId();
        this.userName = LannelorApplication.getInstance().getUserManager().getUserName();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
