/*
 * Draws and drives a card game on a MIDP GameCanvas, where the player picks a bet, holds some of
 * five cards, redraws the rest and is paid out, plus a menu, a high score table and scrolling text
 * pages. All game rules live in the PokerGame object, and its phase number selects what paint
 * draws, what update does on each tick and which block of handleInput reacts to keys. Key presses
 * reach handleInput through keyPressed and getKeyStates. Touches are stored by the pointer
 * callbacks, and the paint and update code later hit-tests them, turning a tap on a target into a
 * simulated Fire press. Layout sizes, scroll position, the last key mask and the sound flag are
 * static, so every instance shares them, and splitLines and the scroll screens work through them.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A single class holds screen drawing, input handling and screen switching; each show/hide pair
 * sets the phase and swaps the command set for that screen.
 */
public final class CardGameCanvas extends GameCanvas {

    // Display and game logic
    private Display display;
    /**
     * Owns the phase, cards, holds, cursor, bet and credits; the phase number it returns is what
     * every switch in this class branches on.
     */
    private PokerGame game;
    /**
     * Menu items are addressed by index; handleInput's menu switch relies on index 0 being New
     * Game and 3 to 5 being high scores, sound and help, and updateSoundMenu rewrites item 4.
     */
    private MenuModel menu;
    private GameStrings localizer = new GameStrings();
    /**
     * String table opened for the "canvas" set in the language the localizer reports; screens
     * fetch their texts from it by line number.
     */
    private StringTable strings = new StringTable("canvas", localizer.lookup("language"));
    /**
     * Drawn at the top of every screen; its height is the vertical offset below which menus,
     * panels and cards start.
     */
    private Image logo = null;

    // Images used for UI
    private Image arrowUp = null;
    private Image arrowDown = null;
    private Image spades = null;
    private Image clubs = null;
    private Image hearts = null;
    private Image diamonds = null;
    /**
     * One stream field is reused for every image load in the constructor, so after construction it
     * refers only to the last image's stream.
     */
    private InputStream imageStream = null;

    // High score data
    private Highscore[] highScores;

    // UI layout and rendering helpers
    private static int maxLabelWidth = 0;
    private static int selectedIndex = 0;
    /**
     * Starts at -1, which no key bitmask equals, so the first read in handleInput never counts as
     * a repeat.
     */
    private static int lastKeyStates = -1;
    private static int screenHeight; // Will be set in constructor
    private static int screenWidth; // Will be set in constructor
    /**
     * Stays 0 until the first menu paint measures how many characters fit across the screen;
     * splitLines uses it as the wrap width.
     */
    private static int charsPerLine = 0;
    /**
     * Fixed 50-slot buffer filled by splitLines; only the first lineCount entries belong to the
     * current text.
     */
    private static String[] lines;
    private static int lineCount = 0;
    /**
     * Default of 4 is replaced on the first menu paint; scroll screens show visibleLines + 1 rows
     * under a header row.
     */
    private static int visibleLines = 4;
    /**
     * Index of the first row shown on the text page or the high score list; splitLines and
     * showHighScores reset it to 0.
     */
    private static int scrollOffset = 0;
    /**
     * 1 means sound on and 0 means off, flipped with 1 - value and saved as the text "0" or "1" in
     * the "options" record store.
     */
    private static int soundEnabled = 1;
    // Localized screen title
    private String title = strings.getLine(1);
    // Key code from the last keyPressed, mapped in getKeyStates()
    private int pendingKey = -1;
    
    // Sound effects
    private String menuSound = "menu.wav";
    /**
     * Resource names passed to WavPlayer by playSound; menuSound also ticks on each update during
     * both deal phases.
     */
    private String successSound = "success.wav";
    private String betSound = "bet.wav";
    // Current pointer location (updated on drag/press)
    private int pointerX = 0;
    /**
     * Last touch position, read by the hit tests in the paint methods long after the pointer event
     * itself.
     */
    private int pointerY = 0;
    // Flag for whether the screen is currently touched
    private boolean pointerDown = false;
    // Set when the user taps the screen
    private boolean tapped = false;
    // Used when we inject a simulated key press from the touch handler
    private boolean simulatedPress = false;
    

    /**
     * These command fields are never assigned in this class but are added and removed by the
     * show/hide methods, so each must be set before those methods run, since MIDP's addCommand
     * rejects null.
     */
    public Command resetTableCommand;
    public Command submitScoreCommand;
    public Command closeCommand;
    public Command noCommand;
    public Command menuCommand;
    public Command yesCommand;
    public Command registerCommand;
    public Command newGameCommand;
    public Command endGameCommand;
    public Command pauseCommand;
    public Command aboutCommand;
    public Command aboutOkCommand;
    public Command browseCommand;
    public Command shareCommand;


    // Constructor for Game object
    public CardGameCanvas(Display display) {
        // Passing false keeps keyPressed events coming, which this class needs because keyPressed
        // feeds number keys and every key press into handleInput.
        super(false); // Key events are not suppressed

        // Create empty lines for display start with 50
        lines = new String[50];

        // Cache the screen dimensions
        screenHeight = getHeight();
        // Read once here; paint code and the one-time text measurement use these cached values, so
        // a later size change is not picked up.
        screenWidth = getWidth();

        // Store the Display object for switching screens
        this.display = display;

        // Initialize game logic and variables
        game = new PokerGame();
        // Phase 1 is the menu screen in paint, and the limit starts at 0 until a game is begun.
        game.setPhase(1); // start on menu
        game.setLimit(0);
        // The menu must exist before loadOptions runs, because loadOptions calls updateSoundMenu,
        // which writes menu item 4.
        menu = new MenuModel();

        // Restore user options (like sound setting)
        loadOptions();

        // Load images
        try {
            // Each image has its own try block, so an IOException on one leaves only that field
            // null and the other images still load.
            imageStream = this.getClass().getResourceAsStream("/wapfrog.png");
            logo = Image.createImage(imageStream);
        } catch (IOException e) {
        }
        try {
            imageStream = this.getClass().getResourceAsStream("/arrow_up.png");
            arrowUp = Image.createImage(imageStream);
        } catch (IOException e) {
        }
        try {
            imageStream = this.getClass().getResourceAsStream("/arrow_down.png");
            arrowDown = Image.createImage(imageStream);
        } catch (IOException e) {
        }
        try {
            imageStream = this.getClass().getResourceAsStream("/spades.png");
            spades = Image.createImage(imageStream);
        } catch (IOException e) {
        }
        try {
            imageStream = this.getClass().getResourceAsStream("/hearts.png");
            hearts = Image.createImage(imageStream);
        } catch (IOException e) {
        }
        try {
            imageStream = this.getClass().getResourceAsStream("/clubs.png");
            clubs = Image.createImage(imageStream);
        } catch (IOException e) {
        }
        try {
            imageStream = this.getClass().getResourceAsStream("/diamonds.png");
            diamonds = Image.createImage(imageStream);
        } catch (IOException e) {
        }

        // Set up initial high score entries with default values
        highScores = new Highscore[Highscore.MAX_HIGHSCORES];
        // Fills every slot with a zero-score placeholder named "Anonymous"; if building one slot
        // throws, the error is printed and that slot stays null.
        for (int i = 0; i < Highscore.MAX_HIGHSCORES; i++) {
            try {
                highScores[i] = new Highscore();
                highScores[i].setEntry("Anonymous", 0);
            } catch (Exception e) {
                System.out.println(e.toString());
                System.out.println("I failed to create Highscore object i = " + i);
            }
        }

    }


    // Method to show current screen
    final void show() {
        // Makes this canvas the visible screen and asks for a fresh paint; nothing about the phase
        // changes.
        display.setCurrent(this);
        repaint();
    }
    
    // Method to draw current screen
    public final void paint(Graphics g) {
        // Resets the clip to the whole screen so earlier clipping cannot hide part of a full
        // redraw.
        g.setClip(0,0,screenWidth, screenHeight);
        // Phases 6 and 7 share one painter, which adds the dialog box itself when the phase is 7;
        // every phase not listed here, such as 2, 4, 12 to 15, goes to paintGame.
        switch(game.getPhase()) {
            case 1:
                // MENU SCREEN
                paintMenu (g);
                break;
            case 6: 
                // HIGH SCORES SCREEN
                paintHighScores (g);
                break;
            case 7: 
                // HIGH SCORES SCREEN with commands and dialog
                paintHighScores (g);
                break;
            case 8: 
                // TEXT PAGE SCREEN 
                paintTextPage(g);
                break;
            default:
                paintGame(g);
        }
        
    }

    /**
     * Paints the menu list under the logo and also does the one-time layout measurement and the
     * touch selection for menu rows.
     */
    private void paintMenu(Graphics g) {
        int x;
        int bodyFont = Font.FACE_SYSTEM;
        int bodyStyle = Font.STYLE_BOLD;
        int bodySize = Font.SIZE_MEDIUM;
        Font font = g.getFont();
        // This height comes from the font already on the Graphics, before the bold medium font is
        // set below, and it is the one used for row spacing and for visibleLines.
        int textHeight = font.getHeight();

        String label;

        // Appends "O" until the string is wider than the screen minus 10; charsPerLine is the
        // count that still fit. With 10-pixel letters on a 176-pixel screen the limit is 166, 17
        // letters make 170, so charsPerLine becomes 16. If even 79 letters fit it stays 0.
        if (charsPerLine==0) {
            g.setFont(Font.getFont(bodyFont,bodyStyle,bodySize));
            font = g.getFont();
            label = "";
            for (int i=1; i<80; i++) {
                label += "O";
                if (font.stringWidth(label) > screenWidth - 10) {
                    charsPerLine = i -1;
                    break;
                }
            }
            // Rows below the logo at a pitch of textHeight + 2, minus one; a 208-pixel screen with
            // a 48-pixel logo and 14-pixel text gives 160 / 16 - 1 = 9.
            visibleLines = (screenHeight - logo.getHeight()) / (textHeight + 2) -1;
        }
        
        // The logo and list are drawn relative to these; centerY moves down by the logo height
        // before the rows.
        int centerX = 0;
        int centerY = 0;

        // Draw the background to clear the screen with lines
        g.setColor(0x2D5427);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Draw the image centered at the top of the screen
        g.drawImage(logo, centerX + (screenWidth / 2) - (logo.getWidth() / 2), centerY, Graphics.TOP | Graphics.LEFT);

        // Update offset to shift drawing for menu list
        centerY += logo.getHeight();

        // Draw all the menu items one by one
        for (int i = 0; i < menu.getCount(); i++) {
            label = menu.getItem(i);
            g.setFont(Font.getFont(bodyFont,bodyStyle,bodySize));
            font = g.getFont();
            int w = font.stringWidth(label);
            // The width grows but never shrinks and is static, so the highlight bar and hit box
            // use the widest label measured so far, giving every row the same width once all
            // labels have been drawn.
            maxLabelWidth = maxLabelWidth < w ? w : maxLabelWidth;
            x = screenWidth/2 - w/2;
            if (menu.getSelected() == i) {
                g.setColor(0x7AAF24);
                // Highlight bar is 5 pixels wider than that label width on each side, one text
                // height tall, at the row's own pitch of textHeight + 2.
                g.fillRect(screenWidth/2 - maxLabelWidth/2 - 5, centerY + i * (textHeight + 2), maxLabelWidth + 10, textHeight);
                g.setColor(0xFFFFFF);
            }
            else {
                g.setColor(0xDDDDDD);

            }
                // If the pointer is over this menu item, select it
                if (pointerDown &&
                    pointerX >= screenWidth/2 - maxLabelWidth/2 - 5 &&
                    pointerX <= screenWidth/2 - maxLabelWidth/2 - 5 + maxLabelWidth + 10  &&
                    pointerY >= centerY + i * (textHeight + 2) &&
                    pointerY <= centerY + i * (textHeight + 2) + textHeight) {
                    menu.setSelected(i);
                }
                // If the user tapped on this menu item, simulate selecting it
                if (tapped &&
                    pointerX >= screenWidth/2 - maxLabelWidth/2 - 5 &&
                    pointerX <= screenWidth/2 - maxLabelWidth/2 - 5 + maxLabelWidth + 10  &&
                    pointerY >= centerY + i * (textHeight + 2) &&
                    pointerY <= centerY + i * (textHeight + 2) + textHeight) {
                    menu.setSelected(i);
                    simulatedPress = true;
                    tapped = false;
                    handleInput();
                    simulatedPress = false;
                }
            // finally...
            g.drawString(label, x, centerY + i * (textHeight + 2), Graphics.TOP | Graphics.LEFT);
        }

    }
    
    /**
     * Paints the logo, a green panel with a header and the visible high score rows, and, in phase
     * 7, a centred two-line dialog over them.
     */
    private void paintHighScores(Graphics g){
        int x;
        int y;
        int centerX = 0;
        int centerY = 0;
        int bodyFont = Font.FACE_SYSTEM;
        int bodyStyle = Font.STYLE_BOLD;
        int bodySize = Font.SIZE_MEDIUM;
        Font font = Font.getFont(bodyFont,bodyStyle,bodySize);
        int textHeight = font.getHeight();
        int h = textHeight;

        g.setFont(font);
        // Draw the background to clear the screen with lines
        g.setColor(0x2D5427);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Draw the image centered at the top of the screen
        g.drawImage(logo, centerX + (screenWidth / 2) - (logo.getWidth() / 2), centerY, Graphics.TOP | Graphics.LEFT);

        // Update offset to shift drawing for menu list
        centerY += logo.getHeight();

        g.setFont(Font.getFont(bodyFont,bodyStyle,bodySize));
        g.setColor(0x7AAF24);
        // Panel height covers the header plus visibleLines + 1 list rows, one text height each,
        // plus one pixel.
        g.fillRect(0, centerY, screenWidth, 1 + (visibleLines + 2) * textHeight);
        // The up arrow shows whenever the list is scrolled down at least one row.
        if (scrollOffset > 0) {
            g.drawImage(arrowUp,
                        screenWidth - arrowUp.getWidth() - 2,
                        centerY + textHeight + 2,
                        Graphics.TOP | Graphics.LEFT);
        }
        // The down arrow uses the same test that lets handleInput scroll down; with lineCount 10
        // and visibleLines 4 it shows while scrollOffset is at most 4.
        if (scrollOffset <= lineCount - visibleLines - 2) {
            g.drawImage(arrowDown,
                        screenWidth - arrowDown.getWidth() - 2,
                        centerY + textHeight * (visibleLines + 2) + 2 - arrowDown.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x000000);
        g.fillRect(1, centerY + 1, screenWidth - 2, textHeight + 2);
        g.setColor(0xFFFFFF);
        g.drawString(strings.getLine(5), 5, centerY + 2, Graphics.TOP | Graphics.LEFT);


        // Draws at most visibleLines + 1 rows starting at scrollOffset, stopping at lineCount,
        // which showHighScores sets to the table size; each row sits one text height below the
        // previous, starting one row below the header.
        for (int i = scrollOffset ; i < scrollOffset + visibleLines + 1 && i < lineCount; i++){
            String place = "";
            place += i+1;
            place += ". ";
            String name = highScores[i].name;
            String score = " ";
            score += highScores[i].score;
            g.setColor(0xFFFFFF);
            int scoreWidth = font.stringWidth(score);
            // The name column starts after the width of "10. " plus 5, so place numbers of one or
            // two digits all line up with the names.
            int placeWidth = font.stringWidth("10. ");
            x = 5;
            int nameX = placeWidth + 5;
            // Scores are right-aligned, leaving room on the right for the arrow column.
            int scoreX = screenWidth - scoreWidth - 5 - arrowUp.getWidth() - 2;
            g.drawString(place, x, centerY + 1 + (i - scrollOffset + 1) * textHeight, Graphics.TOP | Graphics.LEFT);
            g.drawString(name, nameX, centerY + 1 + (i - scrollOffset + 1) * textHeight, Graphics.TOP | Graphics.LEFT);
            g.drawString(score, scoreX, centerY + 1 + (i - scrollOffset + 1) * textHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (game.getPhase() == 7){
            String msg = strings.getLine(7);
            // Draw the label
            x = screenWidth/2 - g.getFont().stringWidth(msg)/2;
            y = screenHeight/2;
            g.setColor(0x000000);
            g.fillRect(x - 5, y - h - 5, g.getFont().stringWidth(msg) + 10, 2*h + 10);
            g.setColor(0xFFFFFF);
            g.drawString(msg, x, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(strings.getLine(6), x, y - h, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Paints the same logo, panel, arrows and header layout as the high score screen, but with the
     * title field as header and the rows taken from lines.
     */
    private void paintTextPage(Graphics g){
        int centerX = 0;
        int centerY = 0;
        int bodyFont = Font.FACE_SYSTEM;
        int bodyStyle = Font.STYLE_BOLD;
        int bodySize = Font.SIZE_MEDIUM;
        Font font = Font.getFont(bodyFont,bodyStyle,bodySize);
        int textHeight = font.getHeight();

        g.setFont(font);
        // Draw the background to clear the screen with lines
        g.setColor(0x2D5427);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Draw the image centered at the top of the screen
        g.drawImage(logo, centerX + (screenWidth / 2) - (logo.getWidth() / 2), centerY, Graphics.TOP | Graphics.LEFT);

        // Update offset to shift drawing for menu list
        centerY += logo.getHeight();

        g.setColor(0x7AAF24);
        g.fillRect(0, centerY, screenWidth, 1 + (visibleLines + 2) * textHeight);
        if (scrollOffset > 0) {
            g.drawImage(arrowUp,
                        screenWidth - arrowUp.getWidth() - 2,
                        centerY + textHeight + 2,
                        Graphics.TOP | Graphics.LEFT);
        }
        // The down arrow test matches the one in handleInput's scroll block, so the arrow
        // disappears exactly when scrolling down stops.
        if (scrollOffset <= lineCount - visibleLines - 2) {
            g.drawImage(arrowDown,
                        screenWidth - arrowDown.getWidth() - 2,
                        centerY + textHeight * (visibleLines + 2) + 2 - arrowDown.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x000000);
        g.fillRect(1, centerY + 1, screenWidth - 2, textHeight + 2);
        g.setColor(0xFFFFFF);
        g.drawString(title, 5, centerY + 2, Graphics.TOP | Graphics.LEFT);


        // Only lineCount entries were filled by splitLines, so the loop stops there even when the
        // panel has room for more rows.
        for (int i = scrollOffset ; i < scrollOffset + visibleLines + 1 && i < lineCount; i++){
             g.drawString(lines[i], 5, centerY + 1 + (i - scrollOffset + 1) * textHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Paints every in-game screen: the game-over message, the chip row for betting, the five cards
     * for holding and results, and the bet and credit footers.
     */
    private void paintGame(Graphics g) {
        int tW = 0;
        int h;
        // Get the screen size
        int w = screenWidth;
        // Uses whatever font the Graphics currently holds for measuring and drawing the game
        // texts.
        Font font = g.getFont();
        h = font.getHeight();
        int x = 0;
        int y = 0;
        String label = "";
        int centerX = screenWidth / 2;

        // On the result screen or after game over, any pending tap is first turned into a
        // simulated Fire press before drawing.
        if (game.getPhase() == 13 || game.isGameOver()) {
            if (tapped) {
                tapped = false;
                simulatedPress = true;
                handleInput();
                simulatedPress = false;
            }
        }
        // GAME OVER, draw message
        if (game.isGameOver() || game.getPhase() == 4) {
            String msg = strings.getLine(4);
            tW = font.stringWidth(msg);
            // Draw the label
            x = (w - tW - 2) / 2;
            y = (screenHeight - h) / 2;
            g.setColor(0x2D5427);
            g.fillRect(x, y, tW + 4, h);
            g.setColor(0xFFFFFF);
            g.setFont(font);
            g.drawString(msg, (w - tW)/2, (screenHeight - h)/2, Graphics.TOP | Graphics.LEFT);
            msg = strings.getLine(15);
            tW = font.stringWidth(msg);
            // Draw the label
            x = (w - tW - 2) / 2;
            // The second message starts at the screen middle plus one text height, leaving half a
            // line below the first, which is centred on the middle.
            y = (screenHeight + h+h) / 2;
            g.setColor(0x000000);
            g.fillRect(x, y, tW + 4, h);
            g.setColor(0xFFFFFF);
            g.setFont(font);
            g.drawString(msg, (w - tW)/2, (screenHeight + h+h)/2, Graphics.TOP | Graphics.LEFT);
            return;
        }

        // Draw the background to clear the screen with lines
        g.setColor(0x2D5427);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Draw the image centered at the top of the screen
        g.drawImage(logo, 0 + (w / 2) - (logo.getWidth() / 2), 0, Graphics.TOP | Graphics.LEFT);

        if (game.getPhase() == 2) {
            // Place your bet
            int chipSize = (screenWidth << 4) / 100;
            int slotWidth = screenWidth / 5;
            // For each of the five chips, press or drag over it changes the bet index, a tap also
            // runs handleInput as a simulated Fire, which places the bet, and the hit box is the
            // 3-pixel ring drawn around the selected chip.
            for (int i = 0; i < 5; i++){
                if (pointerDown && pointerX >= x + ( i + 1) * slotWidth - slotWidth/2 - chipSize/2 - 3 && pointerX <= x + ( i + 1) * slotWidth - slotWidth/2 - chipSize/2 - 3 + chipSize + 6 && pointerY >= y + logo.getHeight() + (h+h) - 3  && pointerY <= y + logo.getHeight() + (h+h) - 3 + chipSize + 6 )
                    game.setBetIndex(i);
                if (tapped && pointerX >= x + ( i + 1) * slotWidth - slotWidth/2 - chipSize/2 - 3 && pointerX <= x + ( i + 1) * slotWidth - slotWidth/2 - chipSize/2 - 3 + chipSize + 6 && pointerY >= y + logo.getHeight() + (h+h) - 3  && pointerY <= y + logo.getHeight() + (h+h) - 3 + chipSize + 6 ){
                    game.setBetIndex(i);
                    tapped = false;
                    simulatedPress = true;
                    handleInput();
                    simulatedPress = false;
                }
                // The selected chip gets a white disc 6 pixels larger behind it, which shows as a
                // ring.
                if (i == game.getBetIndex()) {
                    g.setColor(0xFFFFFF);
                    g.fillArc(x + ( i + 1) * slotWidth - slotWidth/2 - chipSize/2 - 3, y + logo.getHeight() + (h+h) - 3, chipSize + 6, chipSize + 6, 0, 360);
                } 
                g.setColor(0xFFFFFF);
                g.fillArc(x + ( i + 1) * slotWidth - slotWidth/2 - chipSize/2, y + logo.getHeight() + (h+h), chipSize, chipSize, 0, 360);
                // Each chip position has its own colour, used for the horizontal and vertical bars
                // drawn across the chip.
                switch (i) {
                    case 0:
                        g.setColor(0x000000);
                        break;
                    case 1:
                        g.setColor(0xFF0000);
                        break;
                    case 2:
                        g.setColor(0x00FF00);
                        break;
                    case 3:
                        g.setColor(0x0000FF);
                        break;
                    case 4:
                        g.setColor(0x0FF000);
                        break;
                    default:
                        g.setColor(0x000000);
                        break;
                }
                g.fillRect(x + ( i + 1) * slotWidth - slotWidth/2 - chipSize/2, y + logo.getHeight() + (h+h) + chipSize/2 - 4, chipSize, 8);
                g.fillRect(x + ( i + 1) * slotWidth - slotWidth/2 - 4, y + logo.getHeight() + (h+h), 8, chipSize);
                g.setColor(0x000000);
                // A black disc 6 pixels smaller covers the middle of the bars so the amount label
                // has a plain background.
                g.fillArc(x + ( i + 1) * slotWidth - slotWidth/2 - (chipSize-6)/2, y + logo.getHeight() + (h+h) + 3, chipSize - 6, chipSize - 6, 0, 360);
                g.setColor(0xFFFFFF);
                // Chip labels run 10 to 50 by position, matching the "bet $" text chosen from the
                // bet index below.
                switch (i) {
                    case 0:
                        label = "10";
                        tW = font.stringWidth(label);
                        break;
                    case 1:
                        label = "20";
                        tW = font.stringWidth(label);
                        break;
                    case 2:
                        label = "30";
                        tW = font.stringWidth(label);
                        break;
                    case 3:
                        label = "40";
                        tW = font.stringWidth(label);
                        break;
                    case 4:
                        label = "50";
                        tW = font.stringWidth(label);
                        break;
                }
                
                g.drawString(label, x + ( i + 1) * slotWidth - slotWidth/2 - tW/2, y + logo.getHeight() + (h+h) + chipSize/2 - h/2, Graphics.TOP | Graphics.LEFT);
            }
            switch (game.getBetIndex()) {
                case 0: 
                    label = "bet $10";
                    tW = font.stringWidth(label);
                    break;
                case 1: 
                    label = "bet $20";
                    tW = font.stringWidth(label);
                    break;
                case 2: 
                    label = "bet $30";
                    tW = font.stringWidth(label);
                    break;
                case 3: 
                    label = "bet $40";
                    tW = font.stringWidth(label);
                    break;
                case 4: 
                    label = "bet $50";
                    tW = font.stringWidth(label);
                    break;
            }
            tW = font.stringWidth(label);
            
            // Draw the label
            g.setColor(0x000000);
            // The bet box sits 8 pixels below one and a half chip heights under the chips, the
            // same offset used for the Play button and result banner in the card screens.
            g.fillRect(0 + (w - tW)/2 - 2, y + logo.getHeight() + (h+h) + 8 + chipSize + chipSize/2, tW + 4, h+4);
            g.setColor(0xFFFFFF);
            g.drawString(label, 0 + (w - tW)/2, y + logo.getHeight() + (h+h) + 10 +chipSize + chipSize/2, Graphics.TOP | Graphics.LEFT);
            // Draw the message
            label = strings.getLine(16);
            tW = font.stringWidth(label);
            x = 0;
            // Draw the label
            
            g.setColor(0xFFFFFF);
            g.setFont(font);
            g.drawString(label, centerX - tW/2, y + logo.getHeight(), Graphics.TOP | Graphics.LEFT);

            // Credits go at the bottom left; x was reset to 0 just above.
            label = strings.getLine(18) + " " + game.getCredits();
            tW = font.stringWidth(label);
            // Draw the label
            g.setColor(0xFFFFFF);
            g.setFont(font);
            g.drawString(label, x, y + screenHeight - h, Graphics.TOP | Graphics.LEFT);
        } else if (game.getPhase() >= 12) {
            // Cards use the same 16% width as chips and are one and a half widths tall, one per
            // fifth of the screen.
            int cardWidth = (screenWidth << 4) / 100;
            int slotWidth = screenWidth / 5;
            // Deal: choose the cards to hold
            if (game.getPhase() == 12) {
                // Play button
                label = strings.getLine(19);
                tW = font.stringWidth(label);
                g.setColor(0xA9A9A9);
                if (game.getCursor() == 5) {
                    // When the cursor is on Play, a white frame 2 pixels larger is drawn behind
                    // the grey button.
                    g.fillRect(0 + (w - tW)/2 - 4, y + logo.getHeight() + (h+h) + 6 + cardWidth + cardWidth/2, tW + 8, h+8);
                    g.setColor(0xFFFFFF);
                }
                g.fillRect(0 + (w - tW)/2 - 2, y + logo.getHeight() + (h+h) + 8 + cardWidth + cardWidth/2, tW + 4, h+4);
                g.setColor(0x000000);
                g.drawString(label, 0 + (w - tW)/2, y + logo.getHeight() + (h+h) + 10 +cardWidth + cardWidth/2, Graphics.TOP | Graphics.LEFT);
                // Handle Play button presses
                if (pointerDown && pointerX >= 0 + (w - tW)/2 - 4 && pointerX <= 0 + (w - tW)/2 - 4 + tW + 8 && pointerY >= y + logo.getHeight() + (h+h) + 6 + cardWidth + cardWidth/2 && pointerY <= y + logo.getHeight() + (h+h) + 6 + cardWidth + cardWidth/2 + h+8)
                    game.setCursor(5);
                if (tapped && pointerX >= 0 + (w - tW)/2 - 4 && pointerX <= 0 + (w - tW)/2 - 4 + tW + 8 && pointerY >= y + logo.getHeight() + (h+h) + 6 + cardWidth + cardWidth/2 && pointerY <= y + logo.getHeight() + (h+h) + 6 + cardWidth + cardWidth/2 + h+8 ){
                    game.setCursor(5);
                    tapped = false;
                    simulatedPress = true;
                    handleInput();
                    simulatedPress = false;
                }
            }
            for (int i = 0; i < 5; i++){
                // Handle Card select via touch
                if (game.getPhase() == 12) {
                    if (pointerDown && pointerX >= x + ( i + 1) * slotWidth - slotWidth/2 - cardWidth/2 - 4 && pointerX <= x + ( i + 1) * slotWidth - slotWidth/2 - cardWidth/2 - 4 + cardWidth + 8 && pointerY >= y + logo.getHeight() + (h+h) && pointerY <= y + logo.getHeight() + (h+h) + cardWidth + cardWidth/2 + 8 )
                        game.setCursor(i);
                    if (tapped && pointerX >= x + ( i + 1) * slotWidth - slotWidth/2 - cardWidth/2 - 4 && pointerX <= x + ( i + 1) * slotWidth - slotWidth/2 - cardWidth/2 - 4 + cardWidth + 8 && pointerY >= y + logo.getHeight() + (h+h) && pointerY <= y + logo.getHeight() + (h+h) + cardWidth + cardWidth/2 + 8 ) {
                        game.setCursor(i);
                        tapped = false;
                        simulatedPress = true;
                        handleInput();
                        simulatedPress = false;
                    }
                }
                if (i == game.getCursor()) {
                    if (game.getPhase() == 12) {
                        // The cursor highlight is a cyan rectangle 4 pixels larger than the card,
                        // drawn before the card so only its border shows.
                        g.setColor(0xFFFF);
                        g.fillRect(x + ( i + 1) * slotWidth - slotWidth/2 - cardWidth/2 - 4, y + logo.getHeight() + (h+h), cardWidth + 8, cardWidth + cardWidth/2 + 8);
                    }
                }
                // Held cards are drawn face up with the rank at the top centre and the suit image
                // at the bottom centre; other cards show a grey back.
                if (game.isHeld(i)) {
                   g.setColor(0xFFFFFF);
                   g.fillRect(x + ( i + 1) * slotWidth - slotWidth/2 - cardWidth/2, y + logo.getHeight() + (h+h) + 4, cardWidth, cardWidth + cardWidth/2);
                   // Suits 2 and 3, drawn as hearts and diamonds below, use red text; suits 0 and
                   // 1 use black.
                   if (game.getSuit(i) >= 2) {
                       g.setColor(0xFF0000);
                   }else{
                        g.setColor(0x000000);
                   }
                   
                   label = PokerGame.rankName(Deck.rank(game.getCard(i)));
                   tW = font.stringWidth(label);
                   g.drawString(label, x + ( i + 1) * slotWidth - slotWidth/2 - tW/2, y + logo.getHeight() + (h+h) + 4, Graphics.TOP | Graphics.LEFT);
                   switch (game.getSuit(i)) {
                        case 0:
                            g.drawImage(spades, x + ( i + 1) * slotWidth - slotWidth/2 - spades.getWidth()/2, y + logo.getHeight() + (h+h) + 4 + cardWidth + cardWidth/2 - spades.getHeight(), Graphics.TOP | Graphics.LEFT);
                            break;
                        case 1:
                            g.drawImage(clubs, x + ( i + 1) * slotWidth - slotWidth/2 - clubs.getWidth()/2, y + logo.getHeight() + (h+h) + 4 + cardWidth + cardWidth/2 - clubs.getHeight(), Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            g.drawImage(hearts, x + ( i + 1) * slotWidth - slotWidth/2 - hearts.getWidth()/2, y + logo.getHeight() + (h+h) + 4 + cardWidth + cardWidth/2 - hearts.getHeight(), Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            g.drawImage(diamonds, x + ( i + 1) * slotWidth - slotWidth/2 - diamonds.getWidth()/2, y + logo.getHeight() + (h+h) + 4 + cardWidth + cardWidth/2 - diamonds.getHeight(), Graphics.TOP | Graphics.LEFT);
                            break;
                    } 
                } else {
                   g.setColor(0x9D9D9D);
                   g.fillRect(x + ( i + 1) * slotWidth - slotWidth/2 - cardWidth/2, y + logo.getHeight() + (h+h) + 4, cardWidth, cardWidth + cardWidth/2);
                }
            }
            // During holding the hint text is shown; in the other card phases the hand description
            // and a bracketed note replace it.
            if (game.getPhase() == 12) {
                // Message for choosing cards
                label = strings.getLine(20);
                tW = font.stringWidth(label);
                x = 0;
                // Draw the label
                
                g.setColor(0xFFFFFF);
                g.setFont(font);
                g.drawString(label, centerX - tW/2, y + logo.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                // Draw the hand description
                label = game.describeHand();
                tW = font.stringWidth(label);
                x = 0;
                // Draw the label
                
                g.setColor(0xFFFFFF);
                g.setFont(font);
                g.drawString(label, centerX - tW/2, y + logo.getHeight(), Graphics.TOP | Graphics.LEFT);
                
                // Draw the note in brackets below it
                label = "(" + strings.getLine(22) + ")";
                tW = font.stringWidth(label);
                // Draw the label
                g.setColor(0xFFFFFF);
                g.setFont(font);
                g.drawString(label, centerX - tW/2, y + logo.getHeight() + h, Graphics.TOP | Graphics.LEFT);
            
                // On the result screen a banner gives the draw count and payout in the same spot
                // the Play button uses during holding.
                if (game.getPhase() == 13) {
                    label = strings.getLine(23) + " " + game.getDraws() + " " + strings.getLine(24) + " $" + game.getPayout();
                    tW = font.stringWidth(label);
                    // Draw the background to clear the line
                    g.setColor(0xD4A017);
                    g.fillRect(0 + (w - tW)/2 - 2, y + logo.getHeight() + (h+h) + 8 + cardWidth + cardWidth/2, tW + 4, h+4);
                    // go to the label position
                    g.setColor(0x000000);
                    g.drawString(label, 0 + (w - tW)/2, y + logo.getHeight() + (h+h) + 10 +cardWidth + cardWidth/2, Graphics.TOP | Graphics.LEFT);
                }
            }

            // draw the bet message
            label = strings.getLine(25) + ": $" + game.getBet();
            tW = font.stringWidth(label);
            // Draw the label
            g.setColor(0xFFFFFF);
            g.setFont(font);
            g.drawString(label, w - tW, screenHeight + 0 - h, Graphics.TOP | Graphics.LEFT);
            
            // draw the user credits message
            label = strings.getLine(26) + ": $" + game.getCredits();
            tW = font.stringWidth(label);
            // Draw the label
            g.setColor(0xFFFFFF);
            g.setFont(font);
            g.drawString(label, 0, screenHeight + 0 - h, Graphics.TOP | Graphics.LEFT);
        }

        // When the game reports fresh, the logo is drawn again in the centre, on top of everything
        // painted before it.
        if (game.isFresh()) {
            // Draw the image centered on the screen
            g.drawImage(logo, 0 + (w / 2) - (logo.getWidth() / 2), 0 + (screenHeight / 2) - (logo.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Per-tick work for the current phase; most phases call autoHold and repaint, and the two deal
     * phases also switch to the next phase once all cards are held.
     */
    public final void update() {

        switch(game.getPhase()) {
        case 1: // Paint Main Menu
            game.autoHold();
            repaint(); 
            break;
        case 2:
            game.autoHold();
            repaint(); 
            break;
        case 4:
            // The game-over screen turns a tap into a simulated Fire press, which handleInput uses
            // to return to the menu; this case does not repaint.
            if (tapped) {
                tapped = false;
                simulatedPress = true;
                handleInput();
                simulatedPress = false;
            }
            break;  
        case 6: // Paint HighScores
            game.autoHold();
            repaint(); 
            break;
        // The dialog and text screens only repaint; they do not call autoHold.
        case 7: // Paint HighScores and dialog box 
            repaint(); 
            break;
        case 8: // Paint TextPage 
            repaint(); 
            break;
        case 12:
            game.autoHold();
            repaint();
            break;
        case 13:
            game.autoHold();

            repaint();
            break;

        // Dealing phase: once every card is held, the limit drops to 50, pointer flags are cleared
        // so a touch made during dealing cannot hit a card or the Play button on the next screen,
        // and the hold phase begins.
        case 14:
            game.autoHold();
            repaint();
            
            if (game.allHeld()) {
                game.setLimit(50);
                // reset pointer state
                pointerDown = false;
                tapped = false;
                setState(12);
            }
            // The menu sound plays on every tick of this phase, including the tick that ends it.
            playSound(menuSound);
            
            break;
        case 15:
            game.autoHold();
            repaint();
            
            // Redraw phase: once all cards are held, the hand is evaluated and settled, the
            // success sound plays when settle returns true, and the result screen follows, again
            // with the pointer flags cleared.
            if (game.allHeld()) {
                game.setLimit(50);
                game.evaluate();
                if (game.settle()) {
                    playSound(successSound);
                }
                // reset pointer state
                pointerDown = false;
                tapped = false;
                setState(13);
            }
            playSound(menuSound);
        }
    }

    /**
     * Reacts to keys or simulated presses for the current phase. Each block re-reads the phase, so
     * a block that switches phase can let a later block run in the same call; choosing Help in the
     * menu, for example, sets phase 8 and then the scroll block runs too.
     */
    public final void handleInput() {
        // Handles key and tap input for the current phase
        if (game.getPhase() == 2) {
            // Handle key presses during the betting phase (phase 2)
            int keyStates = getKeyStates();
            // A key mask equal to the last one is treated as a held key and ignored, and the
            // return ends the whole call; a simulated press bypasses this so repeated taps still
            // register.
            if (lastKeyStates == keyStates && !simulatedPress) {
                lastKeyStates = keyStates;
                return;
            }
            lastKeyStates = keyStates;
            // Change selected bet
            if((keyStates & LEFT_PRESSED) != 0)
                game.prevBet();
            if((keyStates & RIGHT_PRESSED) != 0)
                game.nextBet();
            // OK Place bet
            if((keyStates & FIRE_PRESSED) != 0 || simulatedPress) {
                game.placeBet();
                // Play a sound for placing a bet
                playSound(betSound);
                game.draw();
                game.unholdAll();
                
                game.setLimit(250);
                setState(14);
            }

        }
        
        if (game.getPhase() == 12) {
            // Handle key presses during phase 12.
            int keyStates = getKeyStates();
            if (lastKeyStates == keyStates && !simulatedPress) {
                lastKeyStates = keyStates;
                return;
            }
            lastKeyStates = keyStates;
            // Move cursor
            if((keyStates & LEFT_PRESSED) != 0)
                game.moveCursorLeft();
            if((keyStates & RIGHT_PRESSED) != 0)
                game.moveCursorRight();
            // Return cursor to the first card
            if((keyStates & UP_PRESSED) != 0)
                game.setCursor(0);
            // Set cursor to Play position
            if((keyStates & DOWN_PRESSED) != 0)
                game.setCursor(5);
            // Toggle card hold at cursor
            if((keyStates & FIRE_PRESSED) != 0 || simulatedPress) {
                // Play redraws the unheld cards, moves the cursor back to the first card and
                // enters the redraw phase handled in update; anywhere else Fire toggles the hold
                // on the card under the cursor.
                if (game.getCursor() == 5) {
                    // If the cursor is over the Play button
                    game.redrawUnheld();
                    game.setCursor(0);
                    
                    game.setLimit(250);
                    setState(15);
                } else {
                    // Otherwise, toggle hold for the current card
                    game.toggleHold();
                    playSound(menuSound);
                }
            }
        }
    
        
        // Handle input on the result screen
        if (game.getPhase() == 13) {
            int keyStates = getKeyStates();
            if (lastKeyStates == keyStates && !simulatedPress) {
                lastKeyStates = keyStates;
                return;
            }
            lastKeyStates = keyStates;
            // Leaving the result screen checks for game over, resets the round and goes back to
            // betting.
            if((keyStates & FIRE_PRESSED) != 0 || simulatedPress) {
                game.checkGameOver();
                
                game.reset();
                
                setState(2);
            }
        }
        
        // Handle key presses during the main menu (phase 1)
        if (game.getPhase() == 1) {
            int keyStates = getKeyStates();
            if (lastKeyStates == keyStates && !simulatedPress) {
                lastKeyStates = keyStates;
                return;
            }
            lastKeyStates = keyStates;
            
            // Navigate menu up
            if((keyStates & UP_PRESSED) != 0) {
                // play a menu wav
                playSound(menuSound);
                menu.previous();
            }
            // Navigate menu down
            if((keyStates & DOWN_PRESSED) != 0) {
                // play a menu wav
                playSound(menuSound);
                menu.next();
            }
            // Select menu item
            if((keyStates & FIRE_PRESSED) != 0 || simulatedPress) {
                // play a menu wav
                playSound(menuSound);
                // The cases follow menu item order; only items 0, 3, 4 and 5 go through show
                // methods, the others just set a phase.
                switch(menu.getSelected()) {
                    case 0: // New Game
                        removeMenuCommand();
                        game.setLimit(250);
                        showBetScreen();
                        
                        break;
                    case 1:
                        setState(9);
                        break;
                    case 2:
                        setState(10);
                        break;
                    case 3: // Highscores
                        
                        showHighScores();
                        break;
                    case 4: // Sound on/off
                        // Flips between 1 and 0, stores the text "0" or "1" as record 1 of the
                        // "options" store, adding it when the store is empty, then refreshes the
                        // menu label; a store error is ignored and the new setting still holds for
                        // this session.
                        soundEnabled = 1 - soundEnabled;
                        String data = soundEnabled + "";
                        try {
                            // Open the record store (create it if needed)
                            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("options", true);
                                
                            // Convert string to byte array
                            // We are storing "0" or "1"
                            byte[] info = data.getBytes();
                                
                            // If the store is empty, add the record
                            // Otherwise, update the existing one (Record ID 1)
                            if (rs.getNumRecords() == 0) {
                                rs.addRecord(info, 0, info.length);
                            } else {
                                rs.setRecord(1, info, 0, info.length);
                            }
                        } catch (javax.microedition.rms.RecordStoreException ex) {
                                
                        }
                        updateSoundMenu();
                        break;
                    case 5: // Help
                        showHelp();
                        break;
                    // The last item sets phase 3 and limit 0.
                    case 6: 
                        setState(3);
                        game.setLimit(0);
                        break;
                }
            }
        }
        
        
        // Phase 4: wait for the player to press Fire or tap
        if (game.getPhase() == 4) {
            int keyStates;
            lastKeyStates = keyStates = getKeyStates();
            if((keyStates & FIRE_PRESSED) != 0 || simulatedPress) {
                game.setPhase(1);
                game.setLimit(180);
            }
        }
        
        // Scroll keys on the text page and high score screens
        if (game.getPhase() == 8 || game.getPhase() == 6) {
            int keyStates = getKeyStates();
            if (lastKeyStates == keyStates) {
                lastKeyStates = keyStates;
                return;
            }
            lastKeyStates = keyStates;
            
            // Scroll the list up and down
            if((keyStates & UP_PRESSED) != 0)
                scrollOffset -= scrollOffset > 0 ? 1 : 0;
                     
            if((keyStates & DOWN_PRESSED) != 0)
                scrollOffset += scrollOffset <= lineCount - visibleLines - 2 ? 1 : 0;

            
        }
    }

    /**
     * Returns the GameCanvas key bitmask, but a pending number key 2, 8, 4, 6 or 5 replaces the
     * whole mask with up, down, left, right or Fire. The pending key is cleared on every call, so
     * only the first read after a keyPressed sees it.
     */
    public final int getKeyStates() {
        // Get real key input, number keys override it
        int keyStates = super.getKeyStates();
        switch (pendingKey) {
            case KEY_NUM2:
                keyStates = UP_PRESSED;
                break;
            case KEY_NUM8:
                keyStates = DOWN_PRESSED;
                break;
            case KEY_NUM4:
                keyStates = LEFT_PRESSED;
                break;
            case KEY_NUM6:
                keyStates = RIGHT_PRESSED;
                break;
            case KEY_NUM5:
                keyStates = FIRE_PRESSED;
                break;
        }
        // Clearing here stops the number key from repeating on later reads within the same
        // handleInput call or later calls.
        pendingKey = -1;
        return keyStates;
    }

    // Called when a key is pressed
    protected final void keyPressed(int key) {
        // Save the key so it can be checked in handleInput()
        pendingKey = key;
        // Continue the game logic using the new input
        handleInput();
    }




    // **** utility function ****
    
    public final int getLimit() {
        // Passes through the game's limit, which this class sets to 0, 50, 180 or 250 as phases
        // change.
        return this.game.getLimit();
    }

    public final boolean isRoundOver() {
        return game.isGameOver();
    }
    
    public final void clearGameOver() {
        game.clearGameOver();
    }
    
    public final int getCredits() {
        return game.getCredits();
    }

    
    public final int getState() {
        return game.getPhase();
    }

    // Change to a new State
    public final void setState(int value) {
        // Only changes the phase; the screen picks it up on the next paint or update.
        game.setPhase(value);
    }
    
    /**
     * Shows the menu and puts the New Game command back, which most other screens remove.
     */
    public final void showMainMenu() {
        setState(1);
        // Show the New Game command in the Canvas.
        addCommand(newGameCommand);
    }
    
    public final void removeMenuCommand() {
        // Hide the New Game command from the Canvas.
        removeCommand(newGameCommand);
    }
    
    // Display the high score screen
    public final void showHighScores() {
        // Entering the list removes New Game, points lineCount at the table size and scrolls to
        // the top; the text page shares these scroll fields.
        removeMenuCommand();
        setState(6);
        lineCount = Highscore.MAX_HIGHSCORES;
        scrollOffset = 0;
        
        // add High Scores specific menu items
        addCommand(closeCommand);
        addCommand(submitScoreCommand);
        addCommand(resetTableCommand);
        addCommand(browseCommand);
        addCommand(shareCommand);
        
     }
    
    // Return from the highscore screen
    public final void hideHighScores() {
        // Goes back to the menu and removes the five commands added by showHighScores.
        showMainMenu();
        removeCommand(closeCommand);
        removeCommand(submitScoreCommand);
        removeCommand(resetTableCommand);
        removeCommand(browseCommand);
        removeCommand(shareCommand);
    }

    // Show the confirmation popup
    public final void showConfirm() {
        // Phase 7 paints the high scores with a dialog box; yes and no commands are added for the
        // answer.
        removeMenuCommand();
        setState(7);
        addCommand(yesCommand);
        addCommand(noCommand);
    }
    
    // Hide the confirmation popup
    public final void hideConfirm() {
        // Removes only the two answer commands; the phase is left for the caller to change.
        removeCommand(yesCommand);
        removeCommand(noCommand);
    }
    
    // Set the list of high scores
    public final void setHighScores(Highscore[] items) {
        // Copies name and score into the existing entries; items needs at least MAX_HIGHSCORES
        // elements and each local slot must have been created in the constructor.
        for (int i = 0; i < Highscore.MAX_HIGHSCORES; i++) {
            highScores[i].name = items[i].name;
            highScores[i].score = items[i].score;
        }
    }
   
    /**
     * Adds the in-game commands, sets the limit to 250 and resets and starts the game; the phase
     * itself is not set here.
     */
    public final void showBetScreen() {
        // Display the bet screen
        addCommand(endGameCommand);
        addCommand(pauseCommand);
        game.setLimit(250);
        // The game reset
        game.reset();
        game.startGame();
    
    }
    
    /**
     * Removes the two commands added by showBetScreen.
     */
    public final void hideBetScreen() {
        removeCommand(endGameCommand);
        removeCommand(pauseCommand);
    }
     
     // Set up game help text and activate help screen
    public final void showHelp() {
        String data = strings.getLine(9);

        removeMenuCommand();
        title = strings.getLine(8);
        splitLines(data);
        setState(8);
        
        // add Help specific menu items
        addCommand(menuCommand);
        addCommand(registerCommand);
        addCommand(aboutCommand);
        addCommand(browseCommand);
        addCommand(shareCommand);
    }
    
    // Return from the help screen
    public final void hideHelp() {
        // Returns to the menu and drops the five help commands.
        showMainMenu();
        removeCommand(menuCommand);
        removeCommand(registerCommand);
        removeCommand(aboutCommand);
        removeCommand(browseCommand);
        removeCommand(shareCommand);
    }
    
     // Initiate the about screen with localization
    public final void showAbout() {
        String data = strings.getLine(11);
        hideHelp();
        removeMenuCommand();
        title = strings.getLine(10);
        splitLines(data);
        setState(8);
        addCommand(aboutOkCommand);
        addCommand(browseCommand);
        addCommand(shareCommand);
    }
    
    // Return from the about screen
    public final void hideAbout() {
                // Returns to the menu and drops the three about commands.
                showMainMenu();
                removeCommand(aboutOkCommand);
                removeCommand(browseCommand);
                removeCommand(shareCommand);
            }

    /**
     * Newlines in the given text become "|", which splitLines treats as forced line breaks;
     * commands are left as they are.
     */
    public final void showMessage(String data) {
        // Localized title, text as given
        title = strings.getLine(12);
        splitLines(data.replace('\n', '|'));
        // Switch to the text page state
        setState(8);
        
    }
    
    /**
     * Wraps text into lines, breaking at the last space or "|" once a line grows past
     * charsPerLine, at every "|", and at the end. With width 10, "one two three four" breaks at
     * the space at index 7 to give "one two", then "three four". A line with no break point is cut
     * at the width. At most 50 lines are kept.
     */
    private static void splitLines(String data) {
        int n = 0;
        int wi = 0;
        int p = 0;
        for(int i = 0; i < data.length(); i++) {
            if(data.substring(i, i + 1).equals(" ")) {
                wi = i;
            }
            if(data.substring(i, i + 1).equals("|")) {
                wi = i;
            }
            // Break at the line width, at "|" or at the end of the text
            if(i - p > charsPerLine || data.substring(i, i + 1).equals("|") || i == data.length() - 1 ) {
                if(data.substring(i, i + 1).equals("|")) {
                    i++;
                }
                if (i==data.length()-1)
                    wi = i + 1;
                // No space since the line start: cut the word at the width
                boolean cut = wi <= p;
                if (cut)
                    wi = i;
                lines[n] = data.substring(p, wi);
                // After a normal break the space or bar at wi is dropped, so the next line starts
                // just after it.
                if (!cut)
                    wi++;
                p = wi;
                i = wi;
                n++;
            }
            // Stops once the 50-slot buffer is full; any text after that is not shown.
            if(n >= lines.length) {
            break;
            }
        }
        lineCount = n;
        scrollOffset = 0;
    }

    /**
     * Returns at once when sound is off; otherwise each sound gets its own WavPlayer on a new
     * thread, so playback does not hold up input or painting.
     */
    private void playSound(String soundFile) {
        if (soundEnabled == 0) {
            return;
        }
        WavPlayer wp = new WavPlayer(this, soundFile);
        new Thread(wp).start();         
    }

    /**
     * Reads record 1 of the "options" store as the sound flag and updates the menu label. Any
     * RecordStoreException, including a missing store, writes "1" as the default and calls this
     * method again to read it back; an error while writing is ignored and the field keeps its
     * current value.
     */
    private void loadOptions() {
        try {
            // 'false' means: Don't create it if it's missing
            javax.microedition.rms.RecordStore rs = 
                javax.microedition.rms.RecordStore.openRecordStore("options", false);
            
            // Read the data from Record ID 1
            byte[] bytes = rs.getRecord(1);
            String text = new String(bytes);
            soundEnabled = Integer.parseInt(text);
            updateSoundMenu();
        } catch (javax.microedition.rms.RecordStoreException e) {
            // If the store doesn't exist, default to sound on
            String data = "1";
            try {
                // Open the record store (create it if needed)
                javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("options", true);
                    
                // Convert string to byte array
                // We are storing "0" or "1"
                byte[] info = data.getBytes();
                    
                // If the store is empty, add the record
                // Otherwise, update the existing one (Record ID 1)
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(info, 0, info.length);
                } else {
                    rs.setRecord(1, info, 0, info.length);
                }
                loadOptions();
            } catch (javax.microedition.rms.RecordStoreException ex) {
                        
            }
        }
    }
    
    // Draw sound menu text
    private void updateSoundMenu() {
        menu.setItem(4, (soundEnabled == 1) ? strings.getLine(13) : strings.getLine(14));
    }

    public final void endGame() {
        // Delegates ending the game to the game object.
        game.endGame();
    }
    
    // **** touch input stuff ****

    public final void pointerPressed(int x, int y) {
        // Update the last known pointer position
        pointerX = x;
        // Press and drag only record position and the pressed flag; selection follows while
        // pressed, but nothing is activated until release.
        pointerY = y;
        // Mark the screen as "being touched"
        pointerDown = true;
    }
    public final void pointerDragged(int x, int y) {
        // Update the position of the finger while dragging
        pointerX = x;
        pointerY = y;
        // Treat the screen as still being pressed
        pointerDown = true;
    }

    /**
     * Release records the final position and sets tapped, which stays set until a screen's hit
     * test or phase handler clears it; a tap that misses every target therefore remains pending.
     */
    public final void pointerReleased(int x, int y) {
        // Save the final known coordinates when the screen is released
        pointerX = x;
        pointerY = y;
        // The finger is no longer on the screen
        pointerDown = false;
        // Notify that a tap has occurred
        tapped = true;
        // Initially there is no simulated key press
        simulatedPress = false;
    }
}
