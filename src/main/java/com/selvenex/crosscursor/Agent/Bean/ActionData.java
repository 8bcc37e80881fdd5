/*
 * Pairs an ActionType with a string payload; after the no-argument constructor both public fields
 * stay null until the caller assigns them.
 */
package com.selvenex.crosscursor.Agent.Bean;

import com.selvenex.crosscursor.Agent.Enum.ActionType;

public class ActionData {
    public ActionType actionType;
    public String content;

    public ActionData() {}

    public ActionData(ActionType actionType, String content) {
        this.actionType = actionType;
        this.content = content;
    }
}
