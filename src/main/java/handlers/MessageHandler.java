/*
 * Copies five extras from a result intent into a new CommandMessage, rejecting any intent that
 * lacks a "type" extra.
 */
package handlers;

import android.content.Intent;

import messages.CommandMessage;

/** Reads an MCS result intent: type, code, content, appPackage and miniProgramPkg. */
public final class MessageHandler {
    /** Null for an intent that carries no command. */
    public CommandMessage parse(Intent intent) {
        if (intent == null || !intent.hasExtra("type")) {
            return null;
        }
        CommandMessage message = new CommandMessage();
        // Missing int extras default to 0 and missing strings to null.
        message.command = intent.getIntExtra("type", 0);
        message.responseCode = intent.getIntExtra("code", 0);
        message.content = intent.getStringExtra("content");
        message.packageName = intent.getStringExtra("appPackage");
        message.miniPackageName = intent.getStringExtra("miniProgramPkg");
        return message;
    }
}
