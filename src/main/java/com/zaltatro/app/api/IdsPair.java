package com.zaltatro.app.api;

/**
 * An object reference made of its owner id and its own id, e.g. the photo 456 of owner 123.
 */
public class IdsPair implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    public long owner_id;
    public long id;
}
