/*
 * Holds one entry of the ten-entry high-score table; setEntry replaces its name and score and
 * copies both into a StringItem as its label and text.
 */
import javax.microedition.lcdui.StringItem;

public final class Highscore
{
  String name;
  int score;
  
  public static final int MAX_HIGHSCORES = 10;

  private StringItem item = new StringItem("", ""); 
  
  public Highscore()
  {
  }  
  
  public final void setEntry(String name_, int score_)
  {
    name = name_;
    score = score_;
    String score_text = "" + score_;  
    
    item.setLabel(name_);
    item.setText(score_text);
  }

}
