/*
 * Holds an EventBusType tag and a payload, both set once by the constructor, so receivers can
 * switch on getEvent and cast getObj.
 */
package com.selvenex.crosscursor.EventBus;

import com.selvenex.crosscursor.Enum.EventBusType;

public class BaseEvent {
    private final EventBusType event;
    private final Object obj;

    public BaseEvent(EventBusType event, Object obj) {
        this.event = event;
        this.obj = obj;
    }

    public EventBusType getEvent() {
        return event;
    }

    public Object getObj() {
        return obj;
    }
}
