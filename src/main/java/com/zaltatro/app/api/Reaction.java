package com.zaltatro.app.api;

import java.io.Serializable;

/**
 * A reaction on a message: its id, how many left it and whether the account is among them.
 */
public class Reaction implements Serializable {
    private static final long serialVersionUID = 1L;
    public int id;
    public int count;
    public boolean self;
}
