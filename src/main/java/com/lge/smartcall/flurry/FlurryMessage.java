package com.lge.smartcall.flurry;

/**
 * This class encapsulates simple struct with key and value pair.
 * It will be used for Flurry with parameters.
 */
public final class FlurryMessage {
    /**
     * Holds an event name plus one key/value parameter pair; all three fields start null and
     * nothing here checks them.
     */
    private String mMessageKey;
    private String mMessageValue;
    private String mMessageEvent;
    
    public String getMessageValue() {
        return mMessageValue;
    }
    
    public String getMessageKey() {
        return mMessageKey;
    }
    
    public void setMessageKey(String messageKey) {
        mMessageKey = messageKey;
    }
    
    public void setMessageValue(String messageValue) {
        mMessageValue = messageValue;
    }
    
    public String getMessageEvent() {
        return mMessageEvent;
    }
    
    public void setMessageEvent(String messageEvent) {
        mMessageEvent = messageEvent;
    }

}
