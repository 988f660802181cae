// Stand-in host: where the game shows the player what happens (chat, action bar, titles, sounds, screens).
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Console {
    private static final List<String> LINES = new ArrayList<>();
    private static Consumer<String> sink = System.out::println;

    private Console() {
    }

    public static synchronized void say(String line) {
        LINES.add(line);
        sink.accept(line);
    }

    /** Every line said since the last call, for tests. */
    public static synchronized List<String> drain() {
        List<String> out = new ArrayList<>(LINES);
        LINES.clear();
        return out;
    }

    public static synchronized void sink(Consumer<String> to) {
        sink = to;
    }
}
