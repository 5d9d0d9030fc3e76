/**
 * Runs the game loop on its own thread until the canvas reports state 3, then closes the MIDlet.
 * Each pass shows the result of a finished score submission, sends a finished round to the
 * high-score form or to the main menu, and, unless paused, counts 10 ms ticks so input and updates
 * run at the pace of the canvas limit. States 9 and 10 start further screen and MIDlet calls on
 * each pass while the canvas stays in them.
 */
public final class GameLoopThread extends Thread {

  volatile boolean paused;
  private static boolean finished;
  private boolean started;

  CardGameCanvas screen;
  private static GameMIDlet midlet;

  private int idleTicks = 0;
  private int tickMillis = 10;

  GameLoopThread (CardGameCanvas screen, GameMIDlet midlet) {
    this.screen = screen;
    this.midlet = midlet;
  }

  /**
   * The first call starts the thread; each later call flips paused, so a call while running pauses
   * the loop and a call while paused resumes it.
   */
  final void resumeGame() {
    if (!started) {
      started = true;
      start();
    } else {
      paused = !paused;
    }
  }

  public final void run() {
    String result;
    finished = false;
    paused = false;      //do not pause first action
    do {
         // show results on the display.
         if (midlet.isSubmitHighscoreThreadOn()) {
           result=midlet.getSubmitHighscoreThreadResult();
           if (result != "") {
                midlet.setSubmitHighscoreThreadOff();
                screen.showMessage(result);
           }
         }
         if (screen.isRoundOver()) {
              screen.hideBetScreen();
              // Only credits strictly above the lowest table entry open the name form; a tie goes
              // back to the main menu.
              if (midlet.getMinimumHighscore()<screen.getCredits()) {
                screen.setState(5);
                screen.clearGameOver();
                midlet.setHighscoreForm(screen.getCredits());
              }
              else {
                screen.showMainMenu();
                screen.setState(4);
                screen.clearGameOver();
              }
            }

        if (!paused) {
          idleTicks++;
          // With tickMillis 10 and a limit of 50, the sixth tick (60 ms) passes the test, so input
          // and update run about every 60 ms; while paused, neither the counter nor the screen
          // moves on.
          if (screen.getLimit() < idleTicks*tickMillis) {
            screen.handleInput();
            screen.update();
            idleTicks = 0;
          }

          try {
            sleep(tickMillis);
          } catch (InterruptedException ie) {}
        }
        if (screen.getState()==9){
            try {
               screen.showHighScores();
               midlet.submitHighscore();
             }
             catch (Exception e) {
             }
        }
        if (screen.getState()==10) {
             try
             {
                 screen.showHelp();
                 screen.showAbout();
                 midlet.browseWapfrog();
             }
             catch (Exception e)
             {
             }
        }

    // state 3 ends the game loop
    } while (screen.getState() != 3);
    midlet.closeMidlet();
  }
}
