/*
 * A checked exception carrying a rich text message; its plain-text form becomes the exception
 * message returned by getMessage and seen in logs.
 */
package com.ralrolix.command;

import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class CommandException extends Exception {

    private final Component text;

    public CommandException(Component text) {
        super(PlainTextComponentSerializer.plainText().serialize(text));
        this.text = text;
    }

    public Component getText() {
        return this.text;
    }
}
