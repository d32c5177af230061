/*
 * Mutable carrier for one user's login name, password, user id, role id, session id and
 * twenty-five separate role strings, each reached only through its own getter and setter. No
 * method checks or links fields, so any value, null or empty included, is stored as given, and
 * each field stays null until it is set.
 */
package com.mivivan.pcmc.pcmcsurveyapp.domain;

/**
 * Only the implicit no-argument constructor exists, so an instance starts empty and is filled one
 * setter at a time; without equals or hashCode overrides, instances with identical fields still
 * compare unequal.
 */
public class User {
    private String userName;
    /**
     * Held as the same String reference the setter receives; nothing here hashes, masks or clears
     * it.
     */
    private String password;
    private String userId;
    /**
     * Kept apart from role1 through role25; no code here derives either from the other, so
     * changing one never updates the rest.
     */
    private String roleId;
    /**
     * The lowercase i differs from userId and roleId, so callers must use getSessionid and
     * setSessionid exactly as spelled.
     */
    private String sessionid;
    /**
     * The twenty-five role fields are numbered slots rather than a collection, so adding a
     * twenty-sixth means a new field plus a new getter and setter pair.
     */
    private String role1;
    private String role2;
    private String role3;
    private String role4;
    private String role5;
    private String role6;
    private String role7;
    private String role8;
    private String role9;
    private String role10;
    private String role11;
    private String role12;
    private String role13;
    private String role14;
    private String role15;
    private String role16;
    private String role17;
    private String role18;
    private String role19;
    private String role20;
    private String role21;
    private String role22;
    private String role23;
    private String role24;
    /**
     * Last numbered slot; no code here bounds-checks or iterates the slots, so a caller wanting
     * every role must call each getter by name.
     */
    private String role25;

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public String getSessionid() { return sessionid; }
    public void setSessionid(String sessionid) { this.sessionid = sessionid; }
    /**
     * Each role accessor pair touches only its own field, so setting role1 leaves role2 through
     * role25 unchanged.
     */
    public String getRole1() { return role1; }
    public void setRole1(String role1) { this.role1 = role1; }
    public String getRole2() { return role2; }
    public void setRole2(String role2) { this.role2 = role2; }
    public String getRole3() { return role3; }
    public void setRole3(String role3) { this.role3 = role3; }
    public String getRole4() { return role4; }
    public void setRole4(String role4) { this.role4 = role4; }
    public String getRole5() { return role5; }
    public void setRole5(String role5) { this.role5 = role5; }
    public String getRole6() { return role6; }
    public void setRole6(String role6) { this.role6 = role6; }
    public String getRole7() { return role7; }
    public void setRole7(String role7) { this.role7 = role7; }
    public String getRole8() { return role8; }
    public void setRole8(String role8) { this.role8 = role8; }
    public String getRole9() { return role9; }
    public void setRole9(String role9) { this.role9 = role9; }
    public String getRole10() { return role10; }
    public void setRole10(String role10) { this.role10 = role10; }
    public String getRole11() { return role11; }
    public void setRole11(String role11) { this.role11 = role11; }
    public String getRole12() { return role12; }
    public void setRole12(String role12) { this.role12 = role12; }
    public String getRole13() { return role13; }
    public void setRole13(String role13) { this.role13 = role13; }
    public String getRole14() { return role14; }
    public void setRole14(String role14) { this.role14 = role14; }
    public String getRole15() { return role15; }
    public void setRole15(String role15) { this.role15 = role15; }
    public String getRole16() { return role16; }
    public void setRole16(String role16) { this.role16 = role16; }
    public String getRole17() { return role17; }
    public void setRole17(String role17) { this.role17 = role17; }
    public String getRole18() { return role18; }
    public void setRole18(String role18) { this.role18 = role18; }
    public String getRole19() { return role19; }
    public void setRole19(String role19) { this.role19 = role19; }
    public String getRole20() { return role20; }
    public void setRole20(String role20) { this.role20 = role20; }
    public String getRole21() { return role21; }
    public void setRole21(String role21) { this.role21 = role21; }
    public String getRole22() { return role22; }
    public void setRole22(String role22) { this.role22 = role22; }
    public String getRole23() { return role23; }
    public void setRole23(String role23) { this.role23 = role23; }
    public String getRole24() { return role24; }
    public void setRole24(String role24) { this.role24 = role24; }
    public String getRole25() { return role25; }
    public void setRole25(String role25) { this.role25 = role25; }
}
