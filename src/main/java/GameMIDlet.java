/*
 * Builds the game canvas, its commands and two forms, starts the game loop thread, and handles
 * every command event from the canvas and the forms. High scores sit in a ten-entry array kept in
 * descending order and are stored as one text record of name|score| pairs. The email address and a
 * per-install id each have their own record store. A submission sends the top entry together with
 * a device string built in the constructor, and the game loop polls isSubmitHighscoreThreadOn and
 * getSubmitHighscoreThreadResult to show its outcome.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//## class GameMIDlet
public class GameMIDlet extends MIDlet implements CommandListener {
    private GameStrings strings = new GameStrings();
    /**
     * All labels come from the "midlet" string table in the looked-up language, so each Command
     * below is named by a line number of that table.
     */
    private StringTable text = new StringTable("midlet", strings.lookup("language"));
    private Command exitCommand = new Command(text.getLine(1), Command.EXIT, 99);
    private Command startCommand = new Command(text.getLine(2), Command.SCREEN, 1);
    private Command pauseCommand = new Command(text.getLine(3), Command.SCREEN, 1);
    private Command endGameCommand = new Command(text.getLine(4), Command.EXIT, 99);
    private Command resumeCommand = new Command(text.getLine(5), Command.SCREEN, 1);
    private Command aboutCommand = new Command(text.getLine(6), Command.SCREEN, 5);
    private Command saveCommand = new Command(text.getLine(7), Command.EXIT, 99);
    private Command submitCommand = new Command(text.getLine(8), Command.EXIT, 99);
    private Command resetTableCommand = new Command(text.getLine(9), Command.OK, 2);
    /**
     * Shares its label with submitCommand but is a separate object, so commandAction can tell the
     * canvas button from the form button by identity.
     */
    private Command submitScoreCommand = new Command(text.getLine(8), Command.OK, 1);
    private Command closeCommand = new Command(text.getLine(10), Command.EXIT, 99);
    private Command cancelCommand = new Command(text.getLine(11), Command.CANCEL, 99);
    private Command menuCommand = new Command(text.getLine(10), Command.EXIT, 99);
    private Command resetCommand = new Command(text.getLine(10), Command.CANCEL, 99);
    public  Command myAboutOkCommand = new Command(text.getLine(10), Command.EXIT, 99);
    public  Command myAboutBrowseCommand = new Command(text.getLine(12), Command.OK, 1);
    public  Command myFBFanBrowseCommand = new Command(text.getLine(13), Command.OK, 2);
    public  Command myRegisterSubmitCommand = new Command(text.getLine(14), Command.OK, 1);
    public  Command myRegisterSaveCommand = new Command(text.getLine(7), Command.OK, 2);
    public  Command myRegisterMemberCommand = new Command(text.getLine(15), Command.OK, 2);
    private InputStream imageStream = null;
    private Image logoImage = null;
    private String uniqueId = "";
    private String deviceId = null;
    /**
     * Runs during field initialisation, before the constructor body, so both email fields below
     * start with the stored address, or an empty one if none is stored.
     */
    private String email = getEmail();
    private boolean submitting = false;

    private Form highscoreForm;
    private Form registerForm;

    private HighScoreSubmitter submitter;
    private TextField nameField = new TextField(text.getLine(16), "", 32, 0);
    private TextField emailField = new TextField(text.getLine(17), email, 128, 0);
    private TextField registerEmailField=new TextField(text.getLine(17), email, 128, 0);
    private String highscoreData;
    private Highscore[] highscores = new Highscore[Highscore.MAX_HIGHSCORES];
    private int lastScore = 0;
    private CardGameCanvas gameScreen;
    private GameLoopThread gameThread;
    private Display display;

    /**
     * The MIDlet constructor
     */
    public GameMIDlet () {
    // Create the startup canvas and related commands
        display = Display.getDisplay(this);
        // The canvas is handed the same Command objects this class compares against in
        // commandAction, so it can add and remove them itself while this MIDlet stays the only
        // listener.
        gameScreen = new CardGameCanvas(display);
        gameScreen.addCommand(startCommand);
        gameScreen.resetTableCommand = resetTableCommand;
        gameScreen.submitScoreCommand = submitScoreCommand;
        gameScreen.closeCommand = closeCommand;
        gameScreen.noCommand = cancelCommand;
        gameScreen.yesCommand = resetCommand;
        gameScreen.menuCommand = menuCommand;
        gameScreen.newGameCommand = startCommand;
        gameScreen.endGameCommand = endGameCommand;
        gameScreen.pauseCommand = pauseCommand;
        gameScreen.aboutCommand = aboutCommand;
        gameScreen.registerCommand = myRegisterMemberCommand;
        gameScreen.aboutOkCommand = myAboutOkCommand;
        gameScreen.browseCommand = myAboutBrowseCommand;
        gameScreen.shareCommand = myFBFanBrowseCommand;
        gameScreen.setCommandListener(this);
    // Import logo image from file
        try {
            imageStream = getClass().getResourceAsStream("/wapfrog.png");
            logoImage = Image.createImage(imageStream);
        } catch (IOException ioe) {
        }
    // create forms
        highscoreForm = new Form(text.getLine(18));
        highscoreForm.append(nameField);
        // The email field and its note are added only when no address is stored yet; otherwise the
        // stored one is kept and sent with submissions.
        if (email.equals("")) {
        highscoreForm.append(emailField);
        highscoreForm.append(text.getLine(19));
        }
        highscoreForm.append(text.getLine(20));
        highscoreForm.append(text.getLine(21));
        highscoreForm.append(logoImage);
        highscoreForm.addCommand(saveCommand);
        highscoreForm.addCommand(submitCommand); 
        highscoreForm.setCommandListener(this);
        registerForm = new Form(text.getLine(15));
        registerForm.append(registerEmailField);
        registerForm.append(text.getLine(22));
        registerForm.append(text.getLine(23));
        registerForm.append(text.getLine(24));
        registerForm.append(logoImage);
        registerForm.addCommand(myRegisterSubmitCommand);
        registerForm.addCommand(myRegisterSaveCommand);
        registerForm.setCommandListener(this);
    // Fill in default high scores
        for (int i = 0; i < Highscore.MAX_HIGHSCORES; i++) {
            try {
                highscores[i] = new Highscore();
                highscores[i].setEntry(text.getLine(25), 0);
            }
            catch (Exception e) {
            }
        }
    // read device unique id
        setUniqueID();
    //read highscores from device
        readHighscore();
    //read device id
        deviceId=System.getProperty("microedition.platform");
        if (deviceId==null) {
            deviceId=System.getProperty("com.siemens.imei");
        }
        if (deviceId==null) {
            System.getProperty("com.samsung.imei");
        }
        if (deviceId==null) {
            System.getProperty("IMEI");
        }
        if (deviceId==null) {
            System.getProperty("com.motorola.IMEI");
        }
        if (deviceId==null) {
            System.getProperty("com.sonyericsson.imei");
        }
        if (deviceId==null) {
            System.getProperty("com.nokia.IMEI");
        }
        if (deviceId==null) {
            System.getProperty("phone.imei");
        }
        if (deviceId==null) {
            deviceId="Unknown";
        }
        if (System.getProperty("CellID")!=null) {
            deviceId=deviceId+";"+System.getProperty("CellID");
        }
        if (System.getProperty("IMSI")!=null) {
            deviceId=deviceId+";"+System.getProperty("IMSI");
        }
        deviceId=deviceId+";"+uniqueId;
    }

    /* Start the gameloop. The resume() method is used here to simply call
     * start() if it's the first time.
     */
    public void startApp() {
        // A new thread object has started false, so resumeGame starts it rather than toggling
        // paused.
        gameThread = new GameLoopThread(gameScreen, this);
        gameThread.resumeGame();
        gameScreen.show();
    }

    /* Signal the suspended state to the gameloop, and null the Thread.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Pauses the loop and drops the thread and canvas references; the loop itself stops only
        // when the canvas reaches state 3.
        gameThread.screen.showBetScreen();
        gameThread.paused = true;
        gameThread = null;
        gameScreen = null;
        System.gc();
    }

    /* Closes the application. */
    public void closeMidlet() {
        try {
            destroyApp(false);
            notifyDestroyed();
        } catch (MIDletStateChangeException ex) {
        }
    }

    /* "Pause" the game in response to app manager signals.
     */
    public void pauseApp() {
        // Only sets the flag; the loop keeps checking states and round results but skips input,
        // update and the tick sleep.
        gameThread.paused = true;
    }

    /*
    * Respond to command events.
    */
    public void commandAction (Command command, Displayable displayable) {
        // Two separate chains follow; each Command object is compared by identity and appears in
        // only one branch, so at most one action runs per event.
        if (command == startCommand) {
            gameScreen.removeMenuCommand();
            gameScreen.showBetScreen();
        } else if (command == pauseCommand) {
            gameScreen.removeCommand(pauseCommand);
            gameScreen.addCommand(resumeCommand);
            gameThread.paused = true;
        } else if (command == resumeCommand) {
            gameScreen.removeCommand(resumeCommand);
            gameScreen.addCommand(pauseCommand);
            // The thread is already running here, so resumeGame flips paused back to false.
            gameThread.resumeGame();
        }
        else if (command == exitCommand) {
            try {
                destroyApp(false);
                notifyDestroyed();
            } catch (MIDletStateChangeException ex) {
            }
        }
        else if (command == endGameCommand) {
            gameThread.screen.endGame();
        }
        else if (command == submitScoreCommand) {
            submitHighscore();
        }
        else if (command == resetTableCommand) {
            gameScreen.hideHighScores();
            gameScreen.showConfirm();
        }
        else if (command == resetCommand) {
            // Writes placeholder entries to the store, then reads them back into the array and
            // pushes them to the canvas.
            resetHighscore();
            readHighscore();
            gameScreen.hideConfirm();
            gameScreen.showHighScores();
        }
        else if (command == cancelCommand) {
            gameScreen.hideConfirm();
            gameScreen.showHighScores();
        }
        else if (command == aboutCommand) {
            gameScreen.showAbout();
        }
        else if (command == myAboutOkCommand) {
            gameScreen.hideAbout();
        }
        else if (command == myAboutBrowseCommand) {
            try {
                String siteurl=strings.lookup("siteUrl");
                platformRequest(siteurl);
            } catch (IOException ex) {
                System.out.println(ex.toString());
            }
        }
        else if (command == myFBFanBrowseCommand) {
            try {
                String siteurl=strings.lookup("shareUrl");
                platformRequest(siteurl);
            } catch (IOException ex) {
                System.out.println(ex.toString());
            }
        }

        // A non-empty email is saved first; an empty name keeps the form on screen and changes its
        // title to a prompt instead of saving the score.
        if (command == saveCommand) {
            if (!emailField.getString().equals("")) {
               saveEmail(emailField.getString());
            }
            if (!nameField.getString().equals("")) {
                insertHighscore(nameField.getString(), lastScore);
                display.setCurrent(gameScreen);
                gameScreen.showHighScores();
            }
            else {
                highscoreForm.setTitle(text.getLine(26));
            }
        }
        else if (command == myRegisterMemberCommand) {
            display.setCurrent(registerForm);
        }
        else if (command == submitCommand) {
            if (!emailField.getString().equals("")) {
               saveEmail(emailField.getString());
            }
            if (!nameField.getString().equals("")) {
                insertHighscore(nameField.getString(), lastScore);
                display.setCurrent(gameScreen);
                gameScreen.showHighScores();
                // Runs after insertHighscore, so a new best score is already at index 0 when the
                // top entry is submitted.
                submitHighscore();
            }
            else {
                highscoreForm.setTitle(text.getLine(26));
            }
        }
        else if (command == myRegisterSaveCommand) {
            // An empty address keeps the register form on screen with a prompt title; a filled one
            // is saved and the canvas returns.
            if (!registerEmailField.getString().equals("")) {
               saveEmail(registerEmailField.getString());
               display.setCurrent(gameScreen);
            }
            else {
                registerForm.setTitle(text.getLine(27));
            }
        }
        else if (command == myRegisterSubmitCommand) {
            if (!registerEmailField.getString().equals("")) {
               saveEmail(registerEmailField.getString());
               display.setCurrent(gameScreen);
               submitHighscore();
            }
            else {
                registerForm.setTitle(text.getLine(27));
            }
        }

        else if (command == menuCommand) {
            gameScreen.hideHelp();
        }
        else if (command == closeCommand) {
            gameScreen.hideHighScores();
        }


    }

    /**
     * Returns its argument unchanged and touches no state.
     */
    public Form setHighscoreForm(Form form) {
        return form;
    }

    /**
     * Stores the number as decimal text in record 1 of "highScore", adding the record when the
     * store is empty; store errors are ignored.
     */
    public void setHighScore(int number) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("highScore", true);
            byte[] b = ("" + number).getBytes();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(b, 0, b.length);
            } else {
                recordStore.setRecord(1, b, 0, b.length);
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Parses record 1 of "highScore" as an integer; any record store error gives 0.
     */
    public int getHighScore() {
        String scoreText = "0";
        try {
           RecordStore recordStore = RecordStore.openRecordStore("highScore", false);
           byte[] data = recordStore.getRecord(1);
           scoreText = new String(data);
           return (Integer.parseInt(scoreText));
        } catch (RecordStoreException e) {
            scoreText="0";
            return (Integer.parseInt(scoreText));
        }
    }
    public void saveHighscore()
    {
        // Builds one string of ten name|score| pairs, such as "Ann|120|Bob|90|...", and writes it
        // as record 1 of "highScore".
        highscoreData="";
        for (int i=0;i<Highscore.MAX_HIGHSCORES;i++) {
            highscoreData+=highscores[i].name+"|"+highscores[i].score+"|";
        }
        try {
           RecordStore recordStore = RecordStore.openRecordStore("highScore", true);
           byte[] data = highscoreData.getBytes();
           if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
           }
        } catch (RecordStoreException e) {
        }
    }
    public void resetHighscore()
    {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("highScore", true);
            // Stores ten placeholder entries with score 0 but leaves the in-memory array alone;
            // callers reload it with readHighscore.
            highscoreData=text.getLine(25)+"|0|"+text.getLine(25)+"|0|"+text.getLine(25)+"|0|"+text.getLine(25)+"|0|"+text.getLine(25)+"|0|"+text.getLine(25)+"|0|"+text.getLine(25)+"|0|"+text.getLine(25)+"|0|"+text.getLine(25)+"|0|"+text.getLine(25)+"|0|";
            byte[] data = highscoreData.getBytes();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreException e) {
        }        
    }
    public void readHighscore() {
        RecordStore recordStore;
        byte[] bHighscore;
        int i=0;
        int s=0;
        String name="";
        int score=0;
        try {
            recordStore = RecordStore.openRecordStore("highScore", false);
            bHighscore = recordStore.getRecord(1);
            String data=new String(bHighscore);
            try {
                // entries are stored as name|score| pairs
                for (i=0;i<Highscore.MAX_HIGHSCORES;i++)
                {
                    // s is the offset just past the last bar, so each step reads a name up to the
                    // next bar, then a score up to the following one; for "Ann|120|" this gives
                    // "Ann" and 120 and moves s to 8.
                    int end=data.indexOf('|',s);
                    name=data.substring(s,end);
                    s=end+1;
                    end=data.indexOf('|',s);
                    score=Integer.parseInt(data.substring(s,end));
                    s=end+1;
                    highscores[i].setEntry(name, score);
                }
            }
            catch (Exception e2)
            {
                // A missing bar or a non-numeric score throws here, and the stored table is
                // replaced with placeholders; entries already parsed stay in the array.
                resetHighscore();
            }
        } catch (RecordStoreException e) {
            // Opening with create set to false throws when the store does not exist yet, as on
            // first run, so the placeholder table is written then.
            resetHighscore();
        }
        // Runs on every path, so the canvas always gets the array, whether it was loaded, partly
        // loaded or left as defaults.
        gameScreen.setHighScores(highscores);
    }
    public int getMinimumHighscore()
    {
        // The last slot holds the lowest score because insertHighscore keeps the array in
        // descending order.
        return highscores[Highscore.MAX_HIGHSCORES-1].score;
    }
    public void insertHighscore(String hsname, int hsscore)
    {
        // A bar would break the stored name|score| format, so it becomes a dash.
        hsname = hsname.replace('|','-');
        // A name longer than 20 characters keeps only its first 19.
        if (hsname.length()>20) {
            hsname = hsname.substring(0,19);
        }
        // The new entry replaces the lowest one and moves up while strictly higher: with scores
        // 100, 90 … 10, inserting 35 drops the 10 and stops at index 7, just below 40. An equal
        // score stays below older entries.
        highscores[Highscore.MAX_HIGHSCORES-1].setEntry(hsname, hsscore);
        for (int i=Highscore.MAX_HIGHSCORES-1; (i>=1) && (highscores[i].score>highscores[i-1].score); i--)
        {
            highscores[i].setEntry(highscores[i-1].name,highscores[i-1].score);
            highscores[i-1].setEntry(hsname, hsscore);
        }
        saveHighscore();
        gameScreen.setHighScores(highscores);
    }
    /**
     * Keeps the score for the save and submit commands, then shows the name form titled with it.
     */
    public void setHighscoreForm(int score) {
        lastScore=score;
        highscoreForm.setTitle(text.getLine(28) + " " + score);
        display.setCurrent(highscoreForm);
    }
    public void submitHighscore()
    {
        // Always submits the current top entry, not necessarily the score just entered.
        submitter = new HighScoreSubmitter(deviceId, highscores[0].name, "" + highscores[0].score, email);
        submitting=true;
    }
    public void setUniqueID()
    {
        RecordStore recordStore;
        byte[] b;
        try {
           recordStore = RecordStore.openRecordStore("uniqueid", true);
           // Only stored when the store is empty, so the first run's millisecond time stays the
           // install id from then on.
           String uid = "uid"+System.currentTimeMillis();
           b=uid.getBytes();
           if (recordStore.getNumRecords() == 0) {
               recordStore.addRecord(b, 0, b.length);
               uniqueId=uid;
           } else {
               uniqueId=new String(recordStore.getRecord(1));
           }
        } catch (RecordStoreException e) {
        }
    }
    public boolean isSubmitHighscoreThreadOn() {
        return submitting;
    }
    public void setSubmitHighscoreThreadOff() {
        submitting=false;
    }
    /**
     * The game loop shows any non-empty result and then clears the flag through
     * setSubmitHighscoreThreadOff.
     */
    public String getSubmitHighscoreThreadResult()
    {
        if (submitting) {
            return submitter.getResult();
        }
        return "";
    }
    public void showMsg(String message)
    {
        TextBox messageScreen = new TextBox(text.getLine(29), message, 1024, 0);
        display.setCurrent(messageScreen);
    }
    public void browseWapfrog() {
        try {
            String siteurl=strings.lookup("siteUrl");
            platformRequest(siteurl);
        } catch (IOException ex) {
            System.out.println(ex.toString());
        }
    }
    /**
     * A missing store, a missing record or a null record all give an empty string, which the
     * constructor reads as no address stored.
     */
    public String getEmail() {
        try {
           RecordStore recordStore = RecordStore.openRecordStore("email", false);
           byte[] data = recordStore.getRecord(1);
           if (data == null)
               return "";
           String storedEmail = new String(data);
           return storedEmail;
        } catch (RecordStoreException e) {
           return "";
        }
    }
    /**
     * Updates the in-memory address used by the next submitHighscore as well as the stored record
     * 1.
     */
    public void saveEmail(String email) {
        this.email = email;
        try {
           RecordStore recordStore = RecordStore.openRecordStore("email", true);
           byte[] data = email.getBytes();
           if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
           }
        } catch (RecordStoreException e) {
        }
    }
}
//## end GameMIDlet
