/*
 * Runs one Command on its own thread by calling session.execute(command) from start().
 */
package com.zaltatro.app.session;

public class CommandThread extends Thread {
    private final Session session;

    private final Command command;

    public CommandThread(Session session, Command command) {
        this.session = session;
        this.command = command;
    }


    public void run() {
        session.execute(command);
    }
}
