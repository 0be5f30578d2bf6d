// Stand-in for the command framework (co.aikar.commands): thrown by a handler; its message is shown to the sender (no message: the usage).
package co.aikar.commands;

public class InvalidCommandArgument extends Exception {

    public InvalidCommandArgument() {
        super(null, null, false, false);
    }

    public InvalidCommandArgument(String message) {
        super(message, null, false, false);
    }
}
