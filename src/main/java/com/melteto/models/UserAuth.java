package com.melteto.models;

/**
 * The logged-in user's token and permission: role 1 super user, 2 nation, 3 district, 4 hospital,
 * 5 team; roleId is the id of that nation, district, hospital or team.
 */
public class UserAuth {

    private String username;
    private String authToken;
    private int role;
    private int roleId;
    private boolean permRead;
    private boolean permWrite;
    private boolean permResearch;

    public UserAuth(String username, String authToken, Permission permission) {
        this.username = username;
        this.authToken = authToken;
        this.role = permission.getType();
        this.roleId = permission.getType_id();
        this.permRead = permission.getRead() == 1;
        this.permWrite = permission.getWrite() == 1;
        this.permResearch = permission.getResearch() == 1;
    }

    /**
     * The record clause for a role; it takes exactly one argument, the role id. A super user sees
     * every record, yet the clause still consumes the argument.
     */
    public static String getPermissionLevelKey(int role) {
        switch (role) {
            case 2:
                return "nation_id = ?";
            case 3:
                return "district_id = ?";
            case 4:
                return "hospital_id = ?";
            case 5:
                return "team_id = ?";
            default:
                return "? IS NOT NULL";
        }
    }

    public String getUsername() {
        return username;
    }

    public String getAuthToken() {
        return authToken;
    }

    public int getRole() {
        return role;
    }

    public int getRoleId() {
        return roleId;
    }

    public boolean isPermRead() {
        return permRead;
    }

    public boolean isPermWrite() {
        return permWrite;
    }

    public boolean isPermResearch() {
        return permResearch;
    }
}
