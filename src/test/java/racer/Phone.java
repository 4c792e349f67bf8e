package racer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts racer.Core in MicroEmulator's headless host, as the emulator does, and works its
 * screens: the keys a canvas takes and the commands a list or form fires.
 */
class Phone {

    /** Ends the running game, if any, and starts a new one with an empty record store. */
    static Core start() throws Exception {
        Object old = MIDletBridge.getCurrentMIDlet();
        if (old instanceof Core && Game.display.getCurrent() instanceof LoadScreen) {
            // LoadScreen does not stop on cancel; it ends on a key.
            pastLoading((LoadScreen) Game.display.getCurrent());
        }
        if (old instanceof Core) {
            ((Core) old).destroyApp(true);
            for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == old; i++) {
                Thread.sleep(20);
            }
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "racer.Core"});
        while (MIDletBridge.getCurrentMIDlet() == old || !(MIDletBridge.getCurrentMIDlet() instanceof Core)) {
            Thread.sleep(20);
        }
        return (Core) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the game and skips the title with the select key once it takes keys. */
    static List mainMenu() throws Exception {
        start();
        TitleScreen2 title = await(TitleScreen2.class);
        while (!(Game.display.getCurrent() instanceof List)) {
            title.keyPressed(-5);
            Thread.sleep(100);
        }
        return (List) Game.display.getCurrent();
    }

    /** From the main menu: championship, the given name, then the given kart. */
    static LoadScreen championship(String name, int kart) throws Exception {
        select(mainMenu(), 0);
        Displayable nameBox = shown(Game.getString(18));
        ((javax.microedition.lcdui.TextBox) nameBox).setString(name);
        command(nameBox, Game.getString(46));
        select((List) shown(Game.getString(19)), kart);
        return await(LoadScreen.class);
    }

    /** A championship race on the first track, past the loading screen. */
    static GameScreen race() throws Exception {
        return pastLoading(championship("Ann", 0));
    }

    static GameScreen pastLoading(LoadScreen load) throws Exception {
        while (Game.display.getCurrent() == load) {
            load.keyPressed(53);
            Thread.sleep(50);
        }
        return await(GameScreen.class);
    }

    /** Whether the condition comes true within 15 seconds. */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    static <T> T await(Class<T> type) throws InterruptedException {
        if (!until(() -> type.isInstance(Game.display.getCurrent()))) {
            throw new AssertionError("not shown: " + type.getSimpleName() + "; shown: " + Game.display.getCurrent());
        }
        return type.cast(Game.display.getCurrent());
    }

    static Displayable shown(String title) throws InterruptedException {
        if (!until(() -> Game.display.getCurrent() != null && title.equals(Game.display.getCurrent().getTitle()))) {
            throw new AssertionError("not shown: " + title + "; shown: " + Game.display.getCurrent());
        }
        return Game.display.getCurrent();
    }

    /** Picks a list entry as the phone's select key does. */
    static void select(List list, int index) throws Exception {
        list.setSelectedIndex(index, true);
        listener(list).commandAction(List.SELECT_COMMAND, list);
    }

    static void command(Displayable d, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                listener(d).commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    private static CommandListener listener(Displayable d) throws Exception {
        Field f = Displayable.class.getDeclaredField("listener");
        f.setAccessible(true);
        return (CommandListener) f.get(d);
    }
}
