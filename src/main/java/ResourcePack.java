import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Serves the entries of a .pak. In this project a .pak is a folder on the class path: entry
 * "/ui.png" of "/ma.pak" is the resource "/ma.pak/ui.png". Missing entries give null.
 */
public class ResourcePack
{
    private String path;

    public ResourcePack(String path)
    {
        this.path = path;
    }

    public byte[] getBytes(String name)
    {
        // The entry name is appended as is, so it must begin with "/".
        InputStream in = getClass().getResourceAsStream(path + name);
        if (in == null)
        {
            return null;
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] tmp = new byte[1024];
            int len;
            // Reads in 1024-byte chunks until end of stream, so entries of any size are joined
            // whole.
            while ((len = in.read(tmp)) != -1)
            {
                out.write(tmp, 0, len);
            }
            in.close();
            return out.toByteArray();
        }
        catch (IOException e)
        {
            // A read error gives null, the same as a missing entry.
            return null;
        }
    }

    public Image getImage(String name)
    {
        byte[] data = getBytes(name);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    public boolean hasEntry(String name)
    {
        // Reads the whole entry just to test that it exists.
        return getBytes(name) != null;
    }
}
