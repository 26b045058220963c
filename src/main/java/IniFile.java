/*
 * Indexes an INI-style resource by recording, for each "[name]" header, the byte offset just past
 * the header and its line breaks. section opens a new IniSectionEnumeration at that offset, so
 * each call reads the resource again from its start.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class IniFile
{
    private String path;
    private Hashtable sections;
    
    public IniFile(String filePath)
    {
        sections = new Hashtable();
        path = filePath;
        InputStream is = null;
        try
        {
            is = Class.forName("java.lang.Class").getResourceAsStream(path);
            ByteArrayOutputStream baos = null;
            int ch = 0;
            int pos = 0;
            while ((ch = is.read()) != -1)
            {
                ++pos;
                // Bytes outside headers are only counted. For "[A]\r\nx", the '[' makes pos 1, 'A'
                // makes 2, ']' makes 3, CR and LF make 4 and 5, and 'x' makes 6, so reading 6
                // bytes ends on 'x'.
                if (ch != '[') continue;
                baos = new ByteArrayOutputStream();
                while ((ch = is.read()) != ']')
                {
                    ++pos;
                    baos.write(ch);
                }
                ++pos;
                while ((ch = is.read()) == '\r' || ch == '\n') ++pos;
                ++pos;
                // Имя секции и число байт до первого символа её первой строки
                sections.put(new String(baos.toByteArray()), new Integer(pos));
            }
        }
        catch (IOException exc) {}
        catch (ClassNotFoundException exc) {}
        finally
        {
            try { if (is != null) is.close(); } catch (IOException exc) {}
        }
    }
    
    public final Enumeration section(String name)
    {
        try
        {
            // An unknown name makes the Integer lookup null; the resulting NullPointerException is
            // caught, and null is returned.
            return new IniSectionEnumeration(path, ((Integer)sections.get(name)).intValue());
        }
        catch (NullPointerException exc) {}
        return null;
    }
}
