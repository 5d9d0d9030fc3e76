import java.util.Random;

//## class Deck
public final class Deck {
    /**
     * Holds the shuffled order as card numbers 0 to 51; deal() hands them out from position 0
     * upward.
     */
    private int[] cards = new int[52];
    private int dealt;
    private boolean[] used = new boolean[52];

    public Deck () {
        // Starts at 52 so that deal() returns -1 until shuffle() has been called.
        dealt = 52;
    }

     /** Shuffle the deck by picking each card at random from the cards left.
       */
    public final void shuffle () {
        /* try to be different every time we run
         */
        Random random = new Random(System.currentTimeMillis());

        int i;

        for (i = 0; i < 52; i++) {
            used[i] = false;
        }

        for (i = 0; i < 52; i++) {
            // The index ranges over the 52-i cards not yet used, so each remaining card can be
            // picked at step i.
            pickCard(i, Math.abs(random.nextInt())%(52-i));
        }

        dealt = 0;
    }

    /**
     pickCard: Helper method for shuffle(), it places the
     index-th card not yet used at position i of the deck.
    */
    private void pickCard (int i, int index) {
        int c = 0;	// track the card
        int a = 0;	// track the array

        while (c <= index) {
            if (!used[a]) {
                c++;
            }
            a++;
        }
        // The loop stops one slot past the chosen unused card, so a-1 is that card.
        cards[i] = a - 1;
        used[a - 1] = true;
    }

    /** Pop the top card (zero based) from the Deck.
       If the deck does not have any cards to deal then -1 is returned.
   */
    public final int deal () {
        if (dealt < 52) {
            dealt++;
            return cards[dealt - 1];
        }
        else {
            return -1;
        }
    }

    public static int rank (int card) {
        if (card>=0) {
            // A remainder of 0 becomes 13: card 0 and card 26 give 13, card 25 gives 12.
            int rank = card % 13;

            if (rank == 0) {
                return 13;
            }
            else {
                return rank;
            }
        }
        else {
            return -1;
        }
    }

    public static int suit (int card) {
        if (card>=0) {
            // Cards 0 to 51 give suits 0 to 3 in blocks of 13.
            return card / 13;
        }
        else {
            return -1;
        }
    }

}
//## end Deck
