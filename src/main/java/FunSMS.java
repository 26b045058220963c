/*
 * Shows one message at a time from the SMS section of /resource.ini. The user can step forward,
 * step back or jump to a random message, keep a list of chosen messages, and send the shown text
 * as an SMS to a typed phone number. startApp reads the UI strings from a locale file, restores
 * the last shown index and the chosen list from the "Settings" record store, and then builds the
 * screens, after which commandAction handles every command. All message lookups go through textAt,
 * which shares one forward-only enumeration whose position is kept in currentIndex and
 * currentText. The save command writes that state back and ends the MIDlet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class FunSMS extends MIDlet implements CommandListener
{
    // Текст локали приложения
    private static String[] localeNames = null;
    // Основная форма
    private static Form mainForm = null;
    // Элемент сообщения
    private static StringItem messageItem = null;
    // Поле ввода телефонного номера
    private static TextBox phoneBox = null;
    // Форма информации о приложении
    private static Form aboutForm = null;
    // Список выбранных сообщений
    private static List smsList = null;
    // Команда согласия
    private static Command okCmd = null;
    // Команда сохранения состояния
    private static Command saveCmd = null;
    // Команда возврата назад
    private static Command backCmd = null;
    // Следующее сообщение
    private static Command nextCmd = null;
    // Предыдущее сообщение
    private static Command prevCmd = null;
    // Случайное сообщение
    private static Command randomCmd = null;
    // О приложении
    private static Command aboutCmd = null;
    // Список выбранных сообщений
    private static Command listCmd = null;
    // Добавить сообщение в список
    private static Command addCmd = null;
    // Удалить сообщение из списка
    private static Command deleteCmd = null;
    // Общее число сообщений в базе
    private static int smsCount = 0;
    // Текущий номер выбранного сообщения
    private static int currentIndex = Integer.MAX_VALUE;
    // Текущий текст сообщения
    private static String currentText = null;
    // Список сохранённых номеров сообщений
    private static final Vector savedIndices = new Vector();
    // Перечислитель по сообщениям секции SMS
    private static Enumeration smsEnum = null;
    // Генератор случайных чисел
    private static final Random random = new Random(System.currentTimeMillis());
    // Чтение resource.ini
    private static final IniFile resourceIni = new IniFile("/resource.ini");
    
    public final void startApp()
    {
        IniFile ini = new IniFile(LocaleResolver.findLocale());
        Enumeration enu = null;
        // section returns null when the locale file has no Locale section, and localeNames then
        // stays null.
        if ((enu = ini.section("Locale")) != null)
        {
            Vector temp = new Vector();
            while (enu.hasMoreElements()) temp.addElement(enu.nextElement());
            localeNames = new String[temp.size()];
            for (int c = 0; c < localeNames.length; c++)
                localeNames[c] = ((String[])temp.elementAt(c))[0];
        }
        smsCount = Integer.parseInt(((String[])resourceIni.section("Count").nextElement())[0]);
        smsEnum = resourceIni.section("SMS");
        // Создание команд
        okCmd = new Command(localeNames[1], Command.BACK, 1);
        nextCmd = new Command(localeNames[2], Command.ITEM, 1);
        prevCmd = new Command(localeNames[3], Command.ITEM, 2);
        randomCmd = new Command(localeNames[4], Command.ITEM, 10);
        aboutCmd = new Command(localeNames[5], Command.ITEM, 99);
        saveCmd = new Command(localeNames[6], Command.ITEM, 100);
        backCmd = new Command(localeNames[7], Command.BACK, 1);
        listCmd = new Command(localeNames[9], Command.ITEM, 50);
        addCmd = new Command(localeNames[10], Command.ITEM, 1);
        deleteCmd = new Command(localeNames[11], Command.ITEM, 2);
        // Чтение последнего состояния
        int num = 0;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("Settings", false);
            // The settings record holds the last shown index followed by each chosen index, all as
            // four-byte ints.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.enumerateRecords(null, null, false).nextRecord()));
            // The loop below reads ints until the data runs out, and the resulting exception ends
            // it through the empty catch; with no store, num stays 0 and the first message is
            // shown.
            num = dis.readInt();
            while (true) savedIndices.addElement(new Integer(dis.readInt()));
        }
        catch (Exception exc) {}
        finally
        {
            if (rs != null) try { rs.closeRecordStore(); } catch (RecordStoreException exc) {}
        }
        String[] temp = new String[savedIndices.size()];
        // Ends when elementAt passes the last element and throws ArrayIndexOutOfBoundsException;
        // an index outside the message range leaves a null entry.
        for (int c = 0;; c++)
        {
            try
            {
                temp[c] = textAt(((Integer)savedIndices.elementAt(c)).intValue());
            }
            catch (ArrayIndexOutOfBoundsException exc)
            {
                break;
            }
        }
        // Looked up after the chosen texts so that the shared enumeration ends up on the shown
        // message.
        String text = textAt(num);
        // Создание управляющих элементов
        try
        {
            // If any entry of temp is null, the List constructor throws NullPointerException, and
            // an empty list is created instead.
            smsList = new List(localeNames[9], List.IMPLICIT, temp, null);
        }
        catch (NullPointerException exc)
        {
            smsList = new List(localeNames[9], List.IMPLICIT);
        }
        messageItem = new StringItem(null, text);
        mainForm = new Form(localeNames[0], new Item[]{ messageItem });
        phoneBox = new TextBox(localeNames[8], null, 30, TextField.PHONENUMBER);
        aboutForm = new Form(localeNames[5], new Item[]
        {
            new StringItem("Автор приложения", "(c) Author One, 2005\nauthor.one@mail.example\nhttp://author-one.example/"),
            new StringItem("Автор базы SMS", "(c) Author Two, 2005\nauthor.two@mail.example\nhttp://author-two.example/"),
            new StringItem("Идея реализации для MIDP", "Author Three\nauthor.three@mail.example\nhttp://author-three.example/")
        });
        // Добавление команд
        mainForm.addCommand(okCmd);
        mainForm.addCommand(nextCmd);
        mainForm.addCommand(prevCmd);
        mainForm.addCommand(randomCmd);
        mainForm.addCommand(listCmd);
        mainForm.addCommand(aboutCmd);
        mainForm.addCommand(saveCmd);
        // okCmd opens number entry on the main form and sends on phoneBox; commandAction tells the
        // two cases apart by displayable.
        phoneBox.addCommand(okCmd);
        phoneBox.addCommand(backCmd);
        aboutForm.addCommand(backCmd);
        smsList.addCommand(backCmd);
        smsList.addCommand(addCmd);
        smsList.addCommand(deleteCmd);
        // Установка слушателей
        mainForm.setCommandListener(this);
        phoneBox.setCommandListener(this);
        aboutForm.setCommandListener(this);
        smsList.setCommandListener(this);
        // Активный режим - главная форма
        Display.getDisplay(this).setCurrent(mainForm);
    }
    
    private final String textAt(int num)
    {
        int skip = num;
        // Out-of-range indices give null. A forward request skips only the messages in between:
        // with currentIndex 3 and num 5, skip = 5 - 4 = 1, so one element is dropped and the next
        // one is message 5. A request for an earlier index restarts the section and skips num
        // elements.
        if (num >= smsCount || num < 0) return null;
        // Перечислитель продолжается с текущего сообщения либо начинается заново
        if (num > currentIndex) skip -= currentIndex + 1;
        else if (num == currentIndex) return currentText;
        else smsEnum = resourceIni.section("SMS");
        // The skip stops early if the section has no more lines.
        while (skip > 0 && smsEnum.hasMoreElements())
        {
            smsEnum.nextElement();
            --skip;
        }
        // Set to match the enumeration position after the nextElement call below.
        currentIndex = num;
        return currentText = ((String[])smsEnum.nextElement())[0];
    }
    
    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
        // Saves nothing; the save command writes the state before it calls this method.
        System.gc();
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Back on any screen returns to the main form.
        if (command == backCmd)
        {
            Display.getDisplay(this).setCurrent(mainForm);
            return;
        }
        else if (command == okCmd && displayable == mainForm)
        {
            phoneBox.setString("");
            Display.getDisplay(this).setCurrent(phoneBox);
            return;
        }
        else if (command == okCmd && displayable == phoneBox)
        {
            // Создание и отправка сообщения
            MessageConnection mc = null;
            try
            {
                mc = (MessageConnection)Connector.open("sms://" + phoneBox.getString());
                TextMessage tm = (TextMessage)mc.newMessage(MessageConnection.TEXT_MESSAGE);
                tm.setPayloadText(messageItem.getText());
                mc.send(tm);
            }
            catch (IOException exc) {}
            catch (IllegalArgumentException exc) {}
            finally
            {
                if (mc != null) try { mc.close(); } catch (Exception exc) {}
            }
            Display.getDisplay(this).setCurrent(mainForm);
            return;
        }
        else if (command == nextCmd)
        {
            String text = null;
            // At the last message this asks for smsCount, gets null and leaves the shown text
            // unchanged.
            if ((text = textAt(currentIndex + 1)) != null)
                messageItem.setText(text);
            return;
        }
        else if (command == prevCmd)
        {
            String text = null;
            // At message 0 this asks for -1, which gives null.
            if ((text = textAt(currentIndex - 1)) != null)
                messageItem.setText(text);
            return;
        }
        else if (command == randomCmd)
        {
            // Java's % keeps the sign of nextInt, so draws range from -(smsCount - 1) to smsCount
            // - 1; negative ones give null from textAt and the loop draws again.
            String text = null;
            while ((text = textAt(random.nextInt() % smsCount)) == null);
            messageItem.setText(text);
            return;
        }
        else if (command == listCmd)
        {
            Display.getDisplay(this).setCurrent(smsList);
            return;
        }
        else if (command == List.SELECT_COMMAND && displayable == smsList)
        {
            // The list position indexes savedIndices, and textAt also makes that message current,
            // so next and previous continue from it.
            int index = ((List)displayable).getSelectedIndex();
            messageItem.setText(textAt(((Integer)savedIndices.elementAt(index)).intValue()));
            Display.getDisplay(this).setCurrent(mainForm);
            return;
        }
        else if (command == addCmd)
        {
            // The vector entry and the list row are appended together so that their positions stay
            // aligned.
            savedIndices.addElement(new Integer(currentIndex));
            smsList.append(messageItem.getText(), null);
            return;
        }
        else if (command == deleteCmd)
        {
            // getSelectedIndex returns -1 for an empty list, which the check below excludes.
            int index = smsList.getSelectedIndex();
            if (index >= 0)
            {
                savedIndices.removeElementAt(index);
                smsList.delete(index);
            }
            return;
        }
        else if (command == aboutCmd)
        {
            Display.getDisplay(this).setCurrent(aboutForm);
            return;
        }
        else if (command == saveCmd)
        {
            RecordStore rs = null;
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // Uses the same layout that startApp reads: the current index first, then each
                // chosen index in list order.
                dos.writeInt(currentIndex);
                for (int c = 0;; c++)
                {
                    try
                    {
                        dos.writeInt(((Integer)savedIndices.elementAt(c)).intValue());
                    }
                    catch (ArrayIndexOutOfBoundsException exc)
                    {
                        break;
                    }
                }
                rs = RecordStore.openRecordStore("Settings", true);
                // Only one record is kept: it is added when the store is empty, and otherwise the
                // first record is overwritten. Any failure is ignored.
                if (rs.enumerateRecords(null, null, false).numRecords() == 0)
                    rs.addRecord(baos.toByteArray(), 0, baos.size());
                else
                    rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), baos.toByteArray(), 0, baos.size());
            }
            catch (Exception exc)
            {
            }
            finally
            {
                if (rs != null) try { rs.closeRecordStore(); } catch(RecordStoreException exc) {}
            }
            // Saving also ends the application.
            destroyApp(false);
            notifyDestroyed();
        }
    }
}
