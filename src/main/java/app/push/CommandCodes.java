/*
 * Maps a push command name to a perf code by its position in a fixed list. For example, "register"
 * gives 2101, "set-alias" gives 2103 and "unset-account" gives 2109; null or an unknown name gives
 * -1.
 */
package app.push;

import java.util.Arrays;
import java.util.List;

/** The perf code of a push command: 2101 onward in this order, -1 for another command. */
public final class CommandCodes {
    private static final List<String> COMMANDS = Arrays.asList("register", "unregister", "set-alias", "unset-alias",
            "subscribe-topic", "unsubscribe-topic", "accept-time", "set-account", "unset-account");

    private CommandCodes() {
    }

    public static int getPerfCode(String command) {
        int index = COMMANDS.indexOf(command);
        return index < 0 ? -1 : 2101 + index;
    }
}
