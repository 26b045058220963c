/*
 * Reads the lines of one section of a resource, starting at a byte offset supplied by IniFile, and
 * returns each line split on ';' as a String array. next holds one byte of lookahead: both
 * hasMoreElements and nextElement stop when it is '[' or end of stream.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class IniSectionEnumeration implements Enumeration
{
    private InputStream is;
    private int next;
    
    public IniSectionEnumeration(String path, int offset)
    {
        next = 0;
        try
        {
            is = Class.forName("java.lang.Class").getResourceAsStream(path);
            // Afterwards next is the last byte read, the first character of the section's first
            // line.
            for (int c = 0; c < offset; ++c) next = is.read();
        }
        catch (IOException exc) {}
        catch (ClassNotFoundException exc) {}
    }
    
    public final boolean hasMoreElements()
    {
        // Секция заканчивается на '[' следующей секции или в конце файла
        return next != '[' && next != -1;
    }
    
    public final Object nextElement()
    {
        String[] result = null;
        if (next == '[' || next == -1) return result;
        try
        {
            // Два первых байта - длина строки для readUTF
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(0);
            baos.write(0);
            int len = 1;
            baos.write(next);
            // A line ends at CR, LF or end of stream; the loop that follows skips runs of line
            // breaks, so blank lines yield no element.
            while ((next = is.read()) != -1 && next != '\r' && next != '\n')
            {
                ++len;
                baos.write(next);
            }
            while ((next = is.read()) == '\r' || next == '\n');
            byte[] t = baos.toByteArray();
            // The byte count is written big-endian in front of the line, as readUTF expects, so
            // the line is decoded as modified UTF-8.
            t[0] = (byte)((len >> 8) & 0xFF);
            t[1] = (byte)(len & 0xFF);
            baos.close();
            String temp = (new DataInputStream(new ByteArrayInputStream(t))).readUTF();
            // Разбиение строки по ';'
            Vector tempv = new Vector();
            int from = 0;
            int pos = 0;
            // Fields are taken between semicolons, and the remainder after the last one is also
            // added: "a;b;" gives "a", "b" and "".
            while ((pos = temp.substring(from).indexOf(";")) >= 0)
            {
                tempv.addElement(temp.substring(from, from + pos));
                from = from + pos + 1;
            }
            tempv.addElement(temp.substring(from));
            result = new String[tempv.size()];
            for (int c = 0; c < tempv.size(); ++c)
                result[c] = (String)tempv.elementAt(c);
        }
        catch (IOException exc) {}
        return result;
    }
}
