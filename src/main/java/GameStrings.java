/**
 * Answers lookups by key with constant text: game details, two score parameters and two site
 * addresses that end in the language code. Any unknown key gives an empty string.
 */
final class GameStrings {
    private static final String SITE = "CardGames.example";
    private static final String GAME = "Video Poker";
    private static final String VERSION = "2.4";
    private static final String SCOREPARAM1 = "191";
    private static final String SCOREPARAM2 = "83";

  public final String lookup(String ref) {
    if (ref.equals("site"))
      return SITE;
    if (ref.equals("game"))
      return GAME;
    if (ref.equals("version"))
      return VERSION;
    if (ref.equals("scoreparam1"))
      return SCOREPARAM1;
    if (ref.equals("scoreparam2"))
      return SCOREPARAM2;
    if (ref.equals("siteUrl"))
      return "http://www.cardgames.example/?lang="+lookup("language");
    if (ref.equals("shareUrl"))
      return "http://m.facebook.com/sharer.php?u=http://www.cardgames.example/?gameid=5&lang="+lookup("language");
    if (ref.equals("language")) {
      String l = System.getProperty("microedition.locale");
      // Takes the first two letters of the device locale, so "de-DE" gives "de"; no locale gives
      // "en", and a code missing from the list below also falls back to "en".
      l = (l == null) ? "en" : l.substring(0,2);
      if ("en,de,es,pt,it,fr,ru".indexOf(l)<0)
    	  return "en";
      return l;
    }
    return "";
  }
}
