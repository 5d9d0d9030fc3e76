/*
 * Tests the game's rule classes directly, without the emulator. Each sample hand is written into a
 * fresh PokerGame's private hand array after a bet of 20, then evaluated and settled. Other tests
 * cover when a game ends, how the Deck deals and maps cards to rank and suit, and how StringTable
 * loads a test table and each language's tables.
 */
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: hands and pay table, game end, deck, string tables. */
public class RulesTest {
    /**
     * A suit's cards take a block of 13 numbers.
     */
    private static final int SPADES = 0, CLUBS = 1, HEARTS = 2, DIAMONDS = 3;

    /** The deck's number of a card: rank 1 (ace) to 13 (king). */
    private static int card(int rank, int suit) {
        // rank % 13 turns a king into 0, so card(13, SPADES) is 0 and card(1, CLUBS) is 14, which
        // matches Deck.rank(0) = 13 below.
        return suit * 13 + rank % 13;
    }

    @Test
    public void handsAreNamedAndPaidByTheTable() {
        // Each row gives the expected description, the pay multiplier and the five cards.
        Object[][] hands = {
            {"Royal flush", 250, card(10, HEARTS), card(11, HEARTS), card(12, HEARTS), card(13, HEARTS), card(1, HEARTS)},
            {"Straight flush to 9", 50, card(5, CLUBS), card(6, CLUBS), card(7, CLUBS), card(8, CLUBS), card(9, CLUBS)},
            {"Four of a kind 8", 25, card(8, SPADES), card(8, CLUBS), card(8, HEARTS), card(8, DIAMONDS), card(13, CLUBS)},
            {"Full house Q over 4", 9, card(12, SPADES), card(4, CLUBS), card(12, HEARTS), card(4, DIAMONDS), card(12, CLUBS)},
            {"Flush K", 6, card(4, HEARTS), card(5, HEARTS), card(7, HEARTS), card(9, HEARTS), card(13, HEARTS)},
            {"Straight to  A", 4, card(10, SPADES), card(11, HEARTS), card(12, DIAMONDS), card(13, SPADES), card(1, CLUBS)},
            {"Straight to  5", 4, card(1, DIAMONDS), card(2, SPADES), card(3, HEARTS), card(4, CLUBS), card(5, SPADES)},
            {"3 of a kind 7", 3, card(7, SPADES), card(7, CLUBS), card(7, HEARTS), card(13, DIAMONDS), card(2, CLUBS)},
            {"Two pairs 9 over 5", 2, card(9, SPADES), card(9, CLUBS), card(5, HEARTS), card(5, DIAMONDS), card(13, CLUBS)},
            {"Pair of J", 1, card(11, SPADES), card(11, HEARTS), card(2, HEARTS), card(6, DIAMONDS), card(9, CLUBS)},
            {"Pair of A", 1, card(1, CLUBS), card(1, HEARTS), card(2, HEARTS), card(6, DIAMONDS), card(9, CLUBS)},
            {"Pair of 10", 0, card(10, CLUBS), card(10, HEARTS), card(2, HEARTS), card(6, DIAMONDS), card(9, CLUBS)},
            {"High card A", 0, card(1, HEARTS), card(13, SPADES), card(9, CLUBS), card(7, DIAMONDS), card(5, SPADES)},
        };
        for (Object[] expected : hands) {
            PokerGame game = new PokerGame();
            game.startGame();
            // Bet index 1 is a bet of 20, which leaves the 80 credits the checks below expect.
            game.setBetIndex(1);
            game.placeBet();
            // field() returns the game's own array, so writing into it replaces the dealt cards.
            int[] hand = (int[]) Phone.field(game, "hand");
            for (int i = 0; i < 5; i++) {
                hand[i] = (Integer) expected[i + 2];
            }
            game.evaluate();
            assertEquals(expected[0], game.describeHand());
            int pays = (Integer) expected[1];
            // settle must report a win only for a multiplier above 0. For example, a full house
            // pays 20 × 9 = 180 and leaves 80 + 180 = 260 credits. A pair of tens pays nothing,
            // while jacks or aces pay 1.
            assertEquals(expected[0] + " is a win", pays > 0, game.settle());
            assertEquals(expected[0] + " pays", 20 * pays, game.getPayout());
            assertEquals(80 + 20 * pays, game.getCredits());
        }
    }

    @Test
    public void gameEndsAfterTwentyDrawsOrWithoutCredits() {
        PokerGame game = new PokerGame();
        game.startGame();
        // The game must not be over before any of the first 20 draws, and must be over after the
        // 20th.
        for (int i = 1; i <= 20; i++) {
            assertFalse(game.isGameOver());
            game.reset();
            game.draw();
            game.checkGameOver();
        }
        assertTrue(game.isGameOver());
        game.startGame();
        game.setBetIndex(3);
        game.placeBet();
        // Two full bets take 80 of the 100 credits, so the third is cut to the 20 left, and the
        // game then ends with no credits.
        game.placeBet();
        game.placeBet();
        assertEquals("the last bet is what is left", 20, game.getBet());
        game.checkGameOver();
        assertTrue(game.isGameOver());
    }

    @Test
    public void deckDealsEachCardOnceThenMinusOne() {
        Deck deck = new Deck();
        // Before a shuffle the deck deals -1.
        assertEquals(-1, deck.deal());
        deck.shuffle();
        Set<Integer> cards = new HashSet<>();
        for (int i = 0; i < 52; i++) {
            int card = deck.deal();
            assertTrue(card >= 0 && card < 52);
            cards.add(card);
        }
        assertEquals(52, cards.size());
        assertEquals(-1, deck.deal());
        // Rank is the card number mod 13 with 0 read as king 13, and suit is the number divided by
        // 13; both give -1 for -1.
        assertEquals(13, Deck.rank(0));
        assertEquals(1, Deck.rank(1));
        assertEquals(12, Deck.rank(51));
        assertEquals(0, Deck.suit(12));
        assertEquals(1, Deck.suit(13));
        assertEquals(3, Deck.suit(51));
        assertEquals(-1, Deck.rank(-1));
        assertEquals(-1, Deck.suit(-1));
    }

    @Test
    public void stringTableReadsUtf8LinesEndedByCrLf() {
        StringTable table = new StringTable("test", "xx");
        assertEquals("First", table.getLine(1));
        // UTF-8 decoding must handle two-byte, three-byte and four-byte characters; the last
        // becomes a surrogate pair.
        assertEquals("Zweite \u00fc \u20ac \ud83d\ude00", table.getLine(2));
        assertEquals("last", table.getLine(3));
        assertNull(table.getLine(4));
        assertEquals("", table.getLine(51));
        assertEquals("60", new StringTable("long", "xx").getLine(60));
    }

    @Test
    public void everyLanguageHasEveryLine() {
        String[] tables = {"midlet", "menu", "canvas", "highscore"};
        // The number of lines each table must have, in the order of tables.
        int[] counts = {29, 8, 26, 5};
        for (String language : new String[] {"en", "de", "es", "pt", "it", "fr", "ru"}) {
            for (int t = 0; t < tables.length; t++) {
                StringTable table = new StringTable(tables[t], language);
                for (int n = 1; n <= counts[t]; n++) {
                    String line = table.getLine(n);
                    // Each of the seven languages must give a non-empty text for every line of
                    // every table.
                    assertTrue(language + "." + tables[t] + " line " + n, line != null && line.length() > 0);
                }
            }
        }
    }
}
