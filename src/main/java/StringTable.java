import java.io.InputStream;

/**
 * A StringTable can be used to retrieve string resources contained in a file
 * One string resource per line in the string table file
 */
 final class StringTable
{
    private String lines[] = null;

    /**
     * Loads "<language>.<resource>.txt". Example: language "en" and resource "highscore" give
     * "en.highscore.txt". A missing file yields a single empty line.
     */
    public StringTable(String resource, String language)
    {
        String text = readResource(language + "." + resource + ".txt");
        
        // each line but the last ends with the two characters of its delimiter
        lines = new String[text.length() / 2 + 1];
        int maxlines = 0;
        
        String remaining = text;
        // Only CR LF splits lines. A lone LF stays inside its line.
        String delim = "\r\n";
        int i = remaining.indexOf(delim);
        while(i >= 0)
        {
            lines[maxlines] = remaining.substring(0, i);
            remaining = remaining.substring(i+delim.length());
            i = remaining.indexOf(delim);
            maxlines++;
        }
        lines[maxlines] = remaining;        
    }

    /**
     * The index is 1-based. An index of 0 or less is caught and gives "", and so does one beyond
     * the array. An index within the array but past the last line read gives null.
     */
    public final String getLine(int index)
    {
        String line = "";
        int i = index - 1; // line numbers start at 1
        try
        {
            if(i < lines.length)
            {
                line = lines[i];
            }
        }
        catch(Exception e)
        {
            System.out.println("exception on getString: " + e.toString());
        }

        return line;
    }

    /**
     * Reads the specified file from the resources as a String
     */
    private final String readResource(String resource)
    {
        StringBuffer sb = new StringBuffer(256);
        try
        {
            int[] surrogates = new int[2]; // for surrogate pairs
            // For a missing resource the stream is null, so readCodePoint returns -1 at once and
            // the close throws into the empty catch, leaving "".
            InputStream in = getClass().getResourceAsStream(resource);
            int c, nread=0;
            while ( (c=readCodePoint(in)) != -1 )
            {
                nread += 1;
                // Code points above 0xFFFF become a surrogate pair. Example: U+1F600 gives 0xD83D
                // then 0xDE00.
                if (c > 0xFFFF)
                {
                    surrogates[0] =
                    0xd800 | ((((c >> 16) & 0x1F) - 1)<<6) | ((c >> 10) & 0x3F);
                    surrogates[1] = 0xdc00 | (c & 0x3FF);
                    sb.append((char)surrogates[0]);
                    sb.append((char)surrogates[1]);
                }
                else if (!(nread == 1 && c == 65279))
                {
                    sb.append((char)c);
                }
            }
            in.close();
        }
        catch (Exception e) { }
        return new String(sb);
    }

    /**
     * Read a Unicode code point (character) from the input stream.
     *
     * @param in The input stream.
     * @return The Unicode code point, or negative if the end of input was
     *         reached or the file could not be read.
     */
    private final static int readCodePoint(InputStream in)
    {
       if (in == null)
       {
           return -1;
       }

       int c;
       int cp = -1;
       boolean done = false;
       try
       {
           int n = 0;
           int cvalue = 0;
           // Decodes UTF-8. Example: bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
           while (!done && (c=in.read()) != -1)
           {
               if (n > 0 && (c & 0xC0) == 0x80)
               {
                   // Within a multi-octet sequence; octet starts with bit 10
                   n -= 1;
                   cvalue = cvalue | ((c & 0x3F) << (n * 6));
                   if (n == 0)
                   {
                       // done reading a character unit
                       cp = cvalue;
                       done = true;
                   }
               }
               else
               {
                   // A stray continuation byte, or a lead byte of 0xF8 or above, matches no branch
                   // and is skipped. A new lead byte inside a sequence restarts decoding.
                   n = 0;
                   cvalue = 0;
                   if ((c & 0x80) == 0)
                   {
                       // One-octet character
                       cp = c;
                       done = true;
                   }
                   else
                   {
                       // Multi-octet sequence beginning;octet starts with bit 11
                       if ((c & 0xE0) == 0xC0)
                       {
                           // Two-octet sequence (11011111)
                           n = 1;
                           cvalue = (c & 0x1F) << 6;
                       }
                       else if ((c & 0xF0) == 0xE0)
                       {
                           // Three-octet sequence (11101111)
                           n = 2;
                           cvalue = (c & 0x0F) << 12;
                       }
                       else if ((c & 0xF8) == 0xF0)
                       {
                           // Four-octet sequence (11110111)
                           n = 3;
                           cvalue = (c & 0x07) << 18;
                       }
                   }
               }
           }
       }
       catch (Exception e)
       {
           System.out.println(e.toString());
       }
       // Input that ends mid-sequence returns -1, dropping the partial character.
       return cp;
    }
}
