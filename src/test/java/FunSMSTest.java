/*
 * Runs the FunSMS MIDlet in a headless MicroEmulator and drives it through its screens and
 * commands, checking what it shows against lines read from its resource files. Before each test
 * the file record store is deleted, and every test begins by calling start, which launches the
 * MIDlet under a chosen default locale and waits for its first screen. The helpers find a screen
 * by its title, fire a command by its label through the MIDlet's own CommandListener, and read the
 * current message from the main form. Labels and expected messages are taken by index from the
 * locale and SMS sections, so reordering those files changes what each test presses.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// FunSMS в безголовом MicroEmulator, как его запускает телефон
public class FunSMSTest
{
    /**
     * English locale lines after the [Locale] header. Index 0 is the main screen's title, and the
     * other indexes serve as command labels and screen titles.
     */
    private static final List<String> EN = section("locale.en", "[Locale]");
    private static final List<String> RU = section("locale.ru", "[Locale]");
    /**
     * Message base lines after the [SMS] header. The tests expect the MIDlet to start on index 0
     * and to step through the messages in this order.
     */
    private static final List<String> SMS = section("resource.ini", "[SMS]");

    private MIDlet midlet;

    // Строки секции файла данных
    private static List<String> section(String file, String name)
    {
        try
        {
            List<String> lines = Files.readAllLines(Paths.get("src/main/resources", file), StandardCharsets.UTF_8);
            // A missing header gives indexOf -1, so the sublist then starts at 0 and holds the
            // whole file. The section runs to the end of the file, so any later section would be
            // included in it.
            return lines.subList(lines.indexOf(name) + 1, lines.size());
        }
        catch (Exception exc)
        {
            // Wrapping the failure as unchecked lets the static field initializers call this
            // method, and a read failure then fails class loading.
            throw new IllegalStateException(exc);
        }
    }

    @Before
    public void cleanStore() throws Exception
    {
        File store = new File(System.getProperty("user.home"), ".microemulator");
        // Paths are sorted in reverse order so that children come before their directories,
        // because File.delete cannot remove a non-empty directory.
        if (store.exists())
            Files.walk(store.toPath()).map(p -> p.toFile()).sorted((a, b) -> b.getPath().compareTo(a.getPath())).forEach(File::delete);
    }

    private void start(String language) throws Exception
    {
        // The previous MIDlet is kept so that the wait below can tell a new instance from the one
        // left by an earlier start in the same test.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // The test expects ru to give the Russian title, and de or an empty language to fall back
        // to English.
        Locale.setDefault(new Locale(language));
        // --impl registers the SmsNetwork stub for sms connections. --rms file keeps records on
        // disk, which is what lets a later start see saved data.
        Headless.main(new String[] { "--rms", "file", "--impl", "SmsNetwork", "--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes", "FunSMS" });
        // Polls every 50 ms for at most 200 tries, about 10 seconds, until a different MIDlet is
        // current and has a screen. On timeout the method goes on with whatever MIDlet is current.
        for (int c = 0; c < 200 && (MIDletBridge.getCurrentMIDlet() == before || Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null); c++)
            Thread.sleep(50);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    // Текущий экран, когда его заголовок станет title
    private Displayable screen(String title) throws Exception
    {
        Displayable current = null;
        // Waits up to 100 polls of 50 ms, about 5 seconds, for the title to match.
        for (int c = 0; c < 100; c++)
        {
            current = Display.getDisplay(midlet).getCurrent();
            if (current != null && title.equals(current.getTitle())) return current;
            Thread.sleep(50);
        }
        throw new AssertionError("screen " + title + " not shown, current: " + (current == null ? null : current.getTitle()));
    }

    // Нажатие команды текущего экрана по её надписи
    private void press(String label) throws Exception
    {
        Displayable current = Display.getDisplay(midlet).getCurrent();
        // getCommands is not public on Displayable, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // Calls the listener directly on the test thread rather than going through emulated keys.
        // The first command whose label matches is the one used.
        for (Object command : (Vector)commands.invoke(current))
            if (((Command)command).getLabel().equals(label))
            {
                ((CommandListener)midlet).commandAction((Command)command, current);
                return;
            }
        throw new AssertionError("no command " + label + " on " + current.getTitle());
    }

    private String shown() throws Exception
    {
        // The text of the main form's first item is the message being shown.
        return ((StringItem)((Form)screen(EN.get(0))).get(0)).getText();
    }

    private javax.microedition.lcdui.List savedList() throws Exception
    {
        // The same locale line is both the label of the command that opens the saved list and that
        // list's title.
        press(EN.get(9));
        return (javax.microedition.lcdui.List)screen(EN.get(9));
    }

    // Add в списке для показанного сообщения, затем Back
    private void addShown() throws Exception
    {
        // Opens the list, presses label 10 to add, then label 7 to go back, and waits for the main
        // screen, so callers continue from there.
        savedList();
        press(EN.get(10));
        press(EN.get(7));
        shown();
    }

    @Test
    public void startShowsFirstMessageInLocaleLanguage() throws Exception
    {
        start("en");
        assertEquals(SMS.get(0), shown());
        start("ru");
        screen(RU.get(0));
        // A language with no locale file falls back to the English title.
        start("de");
        screen(EN.get(0));
        start("");
        screen(EN.get(0));
    }

    @Test
    public void nextAndPreviousStepThroughTheBase() throws Exception
    {
        start("en");
        // Label 3 on the first message keeps message 0 shown, so stepping back does not wrap.
        press(EN.get(3));
        assertEquals(SMS.get(0), shown());
        press(EN.get(2));
        press(EN.get(2));
        assertEquals(SMS.get(2), shown());
        press(EN.get(3));
        assertEquals(SMS.get(1), shown());
        // Starting from index 1, size-1 presses would reach index size, but the last message stays
        // shown. With 5 messages, for example, 4 presses would reach index 5, yet index 4 is
        // shown, so stepping forward does not wrap either.
        for (int c = 1; c < SMS.size(); c++) press(EN.get(2));
        assertEquals(SMS.get(SMS.size() - 1), shown());
    }

    @Test
    public void randomShowsMessagesOfTheBase() throws Exception
    {
        start("en");
        Set<String> seen = new HashSet<String>();
        for (int c = 0; c < 20; c++)
        {
            press(EN.get(4));
            assertTrue(SMS.contains(shown()));
            seen.add(shown());
        }
        // Seeing more than one distinct message in 20 draws shows that the choice varies.
        assertTrue(seen.size() > 1);
    }

    @Test
    public void sendSendsShownMessageToTypedNumber() throws Exception
    {
        start("en");
        press(EN.get(2));
        PrintStream out = System.out;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The SmsNetwork stub prints sent messages to System.out, so output is captured here to
        // check what was sent. The finally block restores the stream.
        System.setOut(new PrintStream(sent, true, "UTF-8"));
        try
        {
            press(EN.get(1));
            ((TextBox)screen(EN.get(8))).setString("5551234");
            press(EN.get(1));
            assertEquals(SMS.get(1), shown());
            assertTrue(sent.toString("UTF-8").contains("SMS to 5551234: " + SMS.get(1)));
            sent.reset();
            press(EN.get(1));
            ((TextBox)screen(EN.get(8))).setString("5551234");
            // Neither this round, cancelled with label 7, nor the later send made without calling
            // setString may print a message.
            press(EN.get(7));
            shown();
            press(EN.get(1));
            screen(EN.get(8));
            press(EN.get(1));
            shown();
            assertFalse(sent.toString("UTF-8").contains("SMS to"));
        }
        finally
        {
            System.setOut(out);
        }
    }

    @Test
    public void savedListAddsOpensAndDeletes() throws Exception
    {
        start("en");
        press(EN.get(2));
        addShown();
        press(EN.get(2));
        addShown();
        press(EN.get(2));
        javax.microedition.lcdui.List list = savedList();
        assertEquals(2, list.size());
        assertEquals(SMS.get(1), list.getString(0));
        assertEquals(SMS.get(2), list.getString(1));
        // SELECT_COMMAND, the implicit select of a List, is fired directly to open the chosen
        // entry.
        list.setSelectedIndex(1, true);
        ((CommandListener)midlet).commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
        assertEquals(SMS.get(2), shown());
        savedList().setSelectedIndex(1, true);
        // The delete acts on the selected entry. The test then checks the earlier list object
        // again without reopening the list, so it relies on that being the same screen.
        press(EN.get(11));
        assertEquals(1, list.size());
        assertEquals(SMS.get(1), list.getString(0));
    }

    @Test
    public void aboutOpensAndBackReturns() throws Exception
    {
        start("en");
        press(EN.get(5));
        assertTrue(screen(EN.get(5)) instanceof Form);
        press(EN.get(7));
        shown();
    }

    @Test
    public void saveAndExitKeepsMessageAndListForNextStart() throws Exception
    {
        start("en");
        press(EN.get(2));
        addShown();
        // Label 6 must end the MIDlet, so that the next start reads the message position and the
        // list back from the record store.
        press(EN.get(6));
        assertFalse(MIDletBridge.getCurrentMIDlet() == midlet);
        start("en");
        assertEquals(SMS.get(1), shown());
        javax.microedition.lcdui.List list = savedList();
        assertEquals(1, list.size());
        assertEquals(SMS.get(1), list.getString(0));
    }

    // Правила ini-файла, через загрузчик классов мидлета
    @Test
    public void iniSectionsAndEntries() throws Exception
    {
        start("en");
        // The class is loaded through the MIDlet's class loader so that it is the one the emulator
        // loaded from the app class path.
        Class ini = midlet.getClass().getClassLoader().loadClass("IniFile");
        Object file = ini.getConstructor(String.class).newInstance("/rules.ini");
        Method section = ini.getMethod("section", String.class);
        // A missing section gives null. A present section gives an Enumeration of String arrays,
        // one array per entry, in file order.
        assertNull(section.invoke(file, "Missing"));
        Enumeration first = (Enumeration)section.invoke(file, "First");
        assertArrayEquals(new String[] { "a", "b", "c" }, (String[])first.nextElement());
        assertArrayEquals(new String[] { "second" }, (String[])first.nextElement());
        assertFalse(first.hasMoreElements());
        Enumeration second = (Enumeration)section.invoke(file, "Second");
        assertArrayEquals(new String[] { "x" }, (String[])second.nextElement());
        assertFalse(second.hasMoreElements());
    }
}
