/*
 * Holds a session's id and name behind plain getters and setters. Both fields stay null until they
 * are set.
 */
package com.braravo.data;

public class Session {

    public Session(){}

    public String getSessionId(){return this.sessionId;}
    public String getSessionName(){return this.sessionName;}
    public void setSessionId(String sessionId){this.sessionId=sessionId;}
    public void setSessionName(String sessionName){this.sessionName=sessionName;}

    private String sessionId;
    private String sessionName;

}
