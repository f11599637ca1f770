package com.ca.gateway.rest.commandline.command;

import java.util.TimerTask;

/**
 * Prints a dot every time it runs, to show that a command is still working.
 */
class ProgressTask extends TimerTask {
    private final Command command;

    ProgressTask(Command command) {
        this.command = command;
    }

    @Override
    public void run() {
        System.out.print('.');
        System.out.flush();
    }
}
