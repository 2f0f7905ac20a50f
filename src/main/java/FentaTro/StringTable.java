package FentaTro;

/*
 * A table of texts: resource id holds them as UTF-8, one a line.
 */
final class StringTable
{
    private String[] strings;

    StringTable(int id)
    {
        String text = "";
        try
        {
            text = new String(com.ulysseo.mad.Resources.load(id), "UTF-8");
        }
        catch(java.io.UnsupportedEncodingException e) { }
        int count = 1;
        for(int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1))
            count++;
        strings = new String[count];
        int start = 0;
        for(int i = 0; i < count; i++)
        {
            int end = text.indexOf('\n', start);
            if(end < 0)
                end = text.length();
            strings[i] = text.substring(start, end);
            start = end + 1;
        }
    }

    /** Text i, or "" past the end of the table. */
    String get(int i)
    {
        return i < strings.length ? strings[i] : "";
    }

    int size()
    {
        return strings.length;
    }
}
