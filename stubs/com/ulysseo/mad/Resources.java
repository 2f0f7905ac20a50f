/*
 * Stand-in for the engine package com.ulysseo.mad, which nobody serves: written from what the game
 * calls, and no more.
 * The game's numbered resources: resource id is the file /r/<id> in the jar.
 */
package com.ulysseo.mad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Resources
{
    public static void init(int flags)
    {
    }

    /** A new array with the bytes of resource id, or null when there is none. */
    public static byte[] load(int id)
    {
        InputStream in = Resources.class.getResourceAsStream("/r/" + id);
        if(in == null)
            return null;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for(int n; (n = in.read(buffer)) > 0;)
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
        catch(IOException e)
        {
            return null;
        }
        finally
        {
            try
            {
                in.close();
            }
            catch(IOException e) { }
        }
    }
}
