/*
 * Submits a player's high score to a web service on a background thread and keeps a message to
 * show the player. The constructor stores the fields and starts the thread. run builds a form
 * body, derives a check code from the name and score, posts the body and reads the reply. The
 * reply goes into result; if the reply is empty or the request fails, result instead gets a local
 * message with the name, score and check code. Callers poll result through getResult.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HighScoreSubmitter
    extends Thread
{
    private static boolean running;
    private boolean finished;
    /**
     * Volatile so that a thread polling getResult sees the value run writes. It starts empty, so
     * getResult returns an empty string while the request is still running.
     */
    private volatile String result = "";
    private GameStrings settings = new GameStrings();
    private StringTable messages = new StringTable("highscore", settings.lookup("language"));
    private String imei, username, score, email;

    
    /**
     * start runs last, after all four fields are assigned, because run reads them as soon as the
     * thread begins.
     */
    HighScoreSubmitter(String imei, String username, String score, String email)
    {
        this.imei = imei;
        this.username = username;
        this.score = score;
        this.email = email;
        start();
    }

    
    public final void run()
    {
        running = false;
        finished = false;
        HttpConnection httpConn = null;
        InputStream inStream = null;
        OutputStream outStream = null;
        String baseURL = "http://www.highscores.example/submitscore.php";
        String language = settings.lookup("language");
        // The name, IMEI and email pass through urlEncode, while the score and language go in as
        // they are. For example, the name "a b&c" becomes "a%20b%26c", so its ampersand cannot
        // split the form fields.
        String postData = "imei=" + urlEncode(imei) + "&name=" + urlEncode(username) + "&score=" + score + "&lang=" + language + "&email=" + urlEncode(email);

        String contentType = "application/x-www-form-urlencoded";
        StringBuffer data = new StringBuffer();
        // Content-Length is taken from this byte count rather than the string length, so it
        // matches what is written even when the platform encoding uses several bytes for one
        // character.
        byte[] encodedBody = postData.getBytes();

        // The check code sums the name's character values, adds the score plus 1000, then adds a
        // share scaled by two settings using integer division. For name "AB" and score "50", the
        // sum is 65 + 66 + 1050 = 1181; with settings 3 and 4 the code is 1181 + 3543 / 4 = 2066.
        // A non-numeric score or setting throws NumberFormatException here, outside the try, so
        // the thread ends with result still empty.
        int checksum = 0;
        for(int i=0; i<username.length(); i++)
        {
            checksum += username.charAt(i);
        }
        int encodedScore = 1000 + Integer.parseInt(score);
        checksum += encodedScore;
        int checkCode = checksum + (checksum * Integer.parseInt(settings.lookup("scoreparam1"))) / Integer.parseInt(settings.lookup("scoreparam2"));

        
        try
        {
            int ch;
            httpConn = (HttpConnection)Connector.open(baseURL);
            httpConn.setRequestMethod(HttpConnection.POST);
            httpConn.setRequestProperty("User-Agent", settings.lookup("site") + " " + settings.lookup("game") + " " + settings.lookup("version") + ";" + imei);
            httpConn.setRequestProperty("Content-Type",contentType);
            httpConn.setRequestProperty("Content-Length","" + encodedBody.length);
            outStream = httpConn.openOutputStream();
            outStream.write(encodedBody);

            // Only a 200 reply is read. Any other code leaves data empty, which selects the
            // fallback message.
            int rc = httpConn.getResponseCode();
            if (rc == HttpConnection.HTTP_OK)
            {
                inStream = httpConn.openDataInputStream();
                // Each byte becomes one char, so a multi-byte UTF-8 reply appears as separate
                // Latin-1 characters.
                while ((ch = inStream.read()) != -1)
                {
                    data.append((char) ch);
                }
            }            
            result = data.toString();
            if (result.length() == 0)
            {
                result = messages.getLine(1) + "\n" + messages.getLine(2) + ": " + username + "\n" + messages.getLine(3) + ": " + score + "\n" + messages.getLine(4) + " " + checkCode + "\n";
            }
            else
            {
                result = messages.getLine(5) + "\nwww.highscores.example\n" + result;
            }
        }
        catch (IOException ioe)
        {
            result = messages.getLine(1) + "\n" + messages.getLine(2) + ": " + username + "\n" + messages.getLine(3) + ": " + score + "\n" + messages.getLine(4) + " " + checkCode + "\n";
        }
        finally
        {
            // The two streams and the connection are each closed in their own try and close errors
            // are ignored, so a failing close does not skip the others.
            if (inStream != null)
            {
                try
                {
                    inStream.close();
                }
                catch (IOException ioe)
                {
                }
            }
            if (outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch (IOException ioe)
                {
                }
            }
            if (httpConn != null)
            {
                try
                {
                    httpConn.close();
                }
                catch (IOException ioe)
                {
                }
            }
        }
        if (result == null)
        {
            result = messages.getLine(1) + "\n" + messages.getLine(2) + ": " + username + "\n" + messages.getLine(3) + ": " + score + "\n" + messages.getLine(4) + " " + checkCode + "\n";
        }
    }
    
    /**
     * Percent-encodes only the characters listed in the cases below. Letters, digits and every
     * other character, non-ASCII included, are appended unchanged.
     */
    private static String urlEncode(String s)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); ++i)
        {
            char ch = s.charAt(i);
            switch (ch)
            {
            case ' ':
                sb.append("%20");
                break;
            case '<':
                sb.append("%3c");
                break;
            case '>':
                sb.append("%3e");
                break;
            case '#':
                sb.append("%23");
                break;
            case '%':
                sb.append("%25");
                break;
            case '&':
                sb.append("%26");
                break;
            case '=':
                sb.append("%3d");
                break;
            case '+':
                sb.append("%2b");
                break;
            case '\'':
                sb.append("%27");
                break;
            case '{':
                sb.append("%7b");
                break;
            case '}':
                sb.append("%7d");
                break;
            case '[':
                sb.append("%5b");
                break;
            case ']':
                sb.append("%5d");
                break;
            case '~':
                sb.append("%7e");
                break;
            case '\\':
                sb.append("%5c");
                break;
            case '^':
                sb.append("%5e");
                break;  
                default:
                sb.append(ch);
                break;
            }
        }
        return sb.toString();
    }
    
    public final String getResult()
    {
        return result;
    }    
}
