/**
 * Holds the state of a five-card draw poker session: credits, bet size, five cards with hold
 * flags, a deal count, and a phase number set by the caller. draw deals five new cards, while
 * redrawUnheld replaces only the cards whose hold flag is off. evaluate scores the hand from 1 for
 * a royal flush down to 10 for high card and caches that code and the ranks involved in fields.
 * describeHand and settle read those cached fields, so evaluate must run after the final cards are
 * dealt and before either of them. Cards come from Deck and are read only through Deck.rank, where
 * 1 is the Ace and 13 the King, and Deck.suit.
 */
public final class PokerGame
{

    private Deck deck;
    private int hand[];
    private boolean held[];
    
    private boolean gameOver = false;
    private boolean fresh = true;
    private int betIndex = 0;
    private int cursor = 0;
    private int credits = 0;
    private int bet = 0;
    private int draws = 1;
    private int payout = 0;
    private int limit = 250;
    /**
     * startGame sets this to 2. autoHold acts only when it is 14 or 15.
     */
    private int phase;
    
    private boolean flush;
    private boolean straight;
    private boolean quads;
    private boolean trips;
    private boolean twoPair;
    private boolean pair;

    /**
     * Filled by evaluate. mainRank is the rank of the quads, the trips or the later of two pairs;
     * secondRank is the rank of the single or first pair; handRank is the code 1 to 10 that
     * describeHand and settle read.
     */
    private int topRank;
    private int mainRank;
    private int secondRank;
    private int handRank;

    /**
     * checkGameOver ends the game once draws reaches this count.
     */
    private int maxDraws = 20;

    public PokerGame()
    {
        deck = new Deck();
        hand = new int[5];
        held = new boolean[5];
        reset();
    }

    /**
     * Every position is marked held and its card set to 0, so a redrawUnheld straight after reset
     * replaces nothing until holds are cleared.
     */
    public final void reset()
    {
        deck.shuffle();
        for (int i = 0; i < 5; i++)
        {
            hand[i] = 0;
            held[i] = true;
        }
    }

    public final void placeBet()
    {
        // betIndex 0 to 4 selects 10 to 50 credits in steps of 10, and any other index bets the
        // minimum.
        switch (betIndex)
        {
            case 0: // Minimum bet
                bet = 10;
                break;
            case 1:
                bet = 20;
                break;
            case 2:
                bet = 30;
                break;
            case 3:
                bet = 40;
                break;
            case 4:
                bet = 50;
                break;
            default:
                bet = 10;
                break;
        }

        // When credits cannot cover the bet, the bet shrinks to what was left. With 30 credits and
        // a bet of 50, credits reach -20, so the bet becomes 50 - 20 = 30 and credits become 0.
        credits -= bet;
        if (credits < 0)
        {
            bet += credits;
            credits = 0;
        }        
    }

    public final void draw()
    {
        // Counts each full deal; checkGameOver compares this count with maxDraws.
        draws++;
        for (int i = 0; i < 5; i++)
        {
            hand[i] = deck.deal();
        }
    }

    public final void redrawUnheld()
    {
        for(int i=0; i<5; i++)
        {
            if(!held[i])
            {
                hand[i] = deck.deal();
            }
        }
    }
    
    /**
     * Resets credits, bet, deal count, limit and phase; the hand, the holds and betIndex keep
     * their values.
     */
    public final void startGame()
    {
        gameOver = false;
        credits = 100;
        bet = 0;
        draws = 0;
        limit = 50;
        phase = 2;
    }

    public final void autoHold()
    {
        fresh = false;
        // Outside phases 14 and 15, only the fresh flag changes.
        if (phase == 14 || phase == 15) 
        { // hold the first card that is not held yet
            for (int i = 0; i < 5; i++)
            {
                if(held[i] == false)
                {
                    held[i] = true;
                    break;
                }
            }
        }
    }
    
    public final boolean allHeld()
    {
        boolean allHeld = true;
        for (int i = 0; i < 5; i++)
        {
            if (held[i] == false)
            {
                allHeld = false;
                break;
            }
        }
        
        return allHeld;
    }

    public final boolean isGameOver()
    {
        return gameOver;
    }
    
    public final int getLimit()
    {
        return limit;
    }
    
    public final boolean isFresh()
    {
        return fresh;
    }
    
    public final void setPhase(int phase)
    {
        this.phase = phase;
    }
    
    public final int getPhase()
    {
        return this.phase;
    }
    
    public final int getDraws()
    {
        return draws;
    }
    
    public final int getPayout()
    {
        return payout;
    }
    
    public final void clearGameOver()
    {
        gameOver = false;
    }
    
    public final void setLimit(int limit)
    {
        this.limit = limit;
    }
    
    public final int getCredits()
    {
        return credits;
    }
    
    public final int getBet()
    {
        return bet;
    }
    
    public final void setBetIndex(int betIndex)
    {
        this.betIndex = betIndex;
    }
   
    public final int getBetIndex()
    {
        return betIndex;
    }
    
    /**
     * prevBet and nextBet step through the five bet sizes, wrapping from 0 to 4 and from 4 to 0.
     */
    public final void prevBet()
    {
        betIndex--;
        if (betIndex < 0)
        {
            betIndex = 4;
        }
    }
    
    public final void nextBet()
    {
        betIndex++;
        if (betIndex > 4)
        {
            betIndex = 0;
        }
    }    
    
    public final int getCursor()
    {
        return cursor;
    }
    
    public final void setCursor(int cursor)
    {
        this.cursor = cursor;
    }

    public final void moveCursorLeft()
    {
        cursor--;
        if (cursor < 0)
        {
            cursor = 5; // wrap around to the last position
        }        
    }
    
    public final void moveCursorRight()
    {
        cursor++;
        if (cursor > 5)
        {
            cursor = 0; // wrap around to the first position
        }
    }
    
    public final void toggleHold()
    {
        held[cursor] = !held[cursor];
    }
    
    public final boolean isHeld(int i)
    {
        return held[i];
    }
    
    public final int getCard(int i)
    {
        return hand[i];
    }
    
    public final int getSuit(int i)
    {
        return Deck.suit(hand[i]);
    }
    
    public final int evaluate()
    {
        // Each flag starts in the state a hand must disprove: flush and straight stay true until a
        // mismatch is found, and the count flags stay false until a rank count sets them.
        flush = true;
        straight = true;
        quads = false;
        trips = false;
        twoPair = false;
        pair = false;

        topRank = 2;
        mainRank = 2;
        secondRank = 2;

        int i, allSorted, t;
        int sortedHand[] = new int[5];
        int nRank[] = new int[13];

        allSorted = 0;
        topRank = 2;
        // start with a copy of the hand
        for (i = 0; i < 5; i++)
        {
            sortedHand[i] = hand[i];
        }

        // sort the local copy by rank using a Bubble sort
        while (allSorted == 0)
        {
            // Passes repeat until one makes no swap, leaving the copy in ascending rank with any
            // Ace, rank 1, first.
            allSorted = 1;
            for (i = 1; i < 5; i++)
            {
                if (Deck.rank(sortedHand[i]) < Deck.rank(sortedHand[i - 1]))
                {
                    t = sortedHand[i];
                    sortedHand[i] = sortedHand[i - 1];
                    sortedHand[i - 1] = t;
                    allSorted = 0;
                }
            }
        }
        topRank = sortedHand[4];
        // an Ace sorted first is treated as the top card
        if (Deck.rank(sortedHand[0]) == 1)
        {
            topRank = 1;
        }


        // check for a flush as the rank sorting does not group by suit
        for (i = 1; i < 5; i++)
        {

            // Any two neighbouring cards with different suits clear flush, so all five must share
            // one suit.
            if (Deck.suit(sortedHand[i]) != Deck.suit(sortedHand[i - 1]))
            {
                flush = false;
            }
        }
        // check for a regular straight first
        if (Deck.rank(sortedHand[0]) > 1)
        { // if the first card is not an Ace then can not have "Ace to 5"
            for (i = 1; i < 5; i++)
            {
                // Each rank must be exactly one more than the one before, so a pair anywhere
                // breaks the straight. For example, 5,6,7,8,9 passes, while 5,6,6,8,9 fails at the
                // second 6.
                if (Deck.rank(sortedHand[i]) != Deck.rank(sortedHand[i - 1]) + 1)
                {
                    straight = false;
                }
            }
        }
        else
        { // We have an Ace, so test from the second card
            // The ranks from the second card on must still run consecutively. The Ace then fits
            // only below A,2,3,4,5 or above 10,J,Q,K.
            for (i = 2; i < 5; i++)
            {
                if (Deck.rank(sortedHand[i]) != Deck.rank(sortedHand[i - 1]) + 1)
                {
                    straight = false;
                }
            }
            if (Deck.rank(sortedHand[1]) != 2 && Deck.rank(sortedHand[4]) != 13)
            {// if second card is not a deuce and last card is not a King
                // then the Ace can neither start nor end a straight
                straight = false;
            }
            else
            {   // Make the topRank 5 for Ace->5 straight
                // For 10,J,Q,K,A the second card is a 10, so topRank keeps the 1 set by the Ace
                // check above.
                if (Deck.rank(sortedHand[1]) == 2)
                {
                    topRank = 5;
                }
            }
        }


        //  Now check for pairs, threes, four of a kind and full houses.
        // use an array to count the number of cards in each rank. A trio and a pair would appear as 0,0,3,0,0,0,2,0,0,0,0,0,0 for example.
        for (i = 0; i < 13; i++)
        {
            nRank[i] = 0;
        }


        for (i = 0; i < 5; i++)
        {
            // Rank r is counted in slot r - 1, so the Ace counts in slot 0.
            nRank[Deck.rank(sortedHand[i]) - 1]++;
        }

        // Slots are scanned from the Ace upward. For 3,3,3,9,9, slot 2 holds 3 and slot 8 holds 2,
        // giving trips with mainRank 3 and a pair with secondRank 9, which is a full house. With
        // two pairs, the first pair found sets secondRank and the second sets mainRank, so a pair
        // of Aces always lands in secondRank.
        for (i = 0; i < 13; i++)
        {
            if (nRank[i] == 4)
            {
                mainRank = i + 1;
                quads = true;
            }
            if (nRank[i] == 3)
            {
                mainRank = i + 1;
                trips = true;
            }

            if (nRank[i] == 2 && pair)
            {
                mainRank = i + 1;
                twoPair = true;
            }
            else if (nRank[i] == 2)
            {
                secondRank = i + 1;
                pair = true;

            }
        }

        // A straight flush whose sorted ranks start with the Ace and end with the King can only be
        // 10,J,Q,K,A.
        if (flush && straight && Deck.rank(sortedHand[0]) == 1 && Deck.rank(sortedHand[4]) == 13)
        {
            handRank = 1;
            return 1;
        } // Royal flush
        if (flush && straight)
        {
            handRank = 2;
            return 2;
        }
        // The checks run from best to worst and the first match returns. A full house sets trips
        // and pair as well, but it returns 4 here before the trips check is reached.
        if (quads)
        {
            handRank = 3;
            return 3;
        }
        if (pair && trips)
        {
            handRank = 4;
            return 4;
        }
        if (flush)
        {
            handRank = 5;
            return 5;
        }
        if (straight)
        {
            handRank = 6;
            return 6;
        }
        if (trips)
        {
            handRank = 7;
            return 7;
        }
        if (twoPair)
        {
            handRank = 8;
            return 8;
        }
        if (pair)
        {
            handRank = 9;
            return 9;
        }
        handRank = 10;
        return 10;  // "high card";
    }  
    
    public final String describeHand()
    {
        String description = "";
        
        // Reads the fields cached by the last evaluate. Before any evaluate, handRank is 0, no
        // case matches and the result is an empty string.
        switch (handRank)
        {
            case 1: description = "Royal flush";
                    break;
            case 2: description = "Straight flush to " + rankName(Deck.rank(topRank));
                    break;
            case 3: description = "Four of a kind " + rankName(mainRank);
                    break;
            case 4: description = "Full house " + rankName(mainRank) + " over " + rankName(secondRank);
                    break;
            case 5: description = "Flush " + rankName(Deck.rank(topRank));
                    break;
            case 6: description = "Straight to  " + rankName(Deck.rank(topRank));
                    break;
            case 7: description = "3 of a kind " + rankName(mainRank);
                    break;
            case 8: description = "Two pairs " + rankName(mainRank) + " over " + rankName(secondRank);
                    break;
            case 9: description = "Pair of " + rankName(secondRank);
                    break;
            case 10: description = "High card " + rankName(Deck.rank(topRank));
                    break;
        }
        
        return description;
    }
    
    /**
     * Ranks outside 1 to 13 give an empty string.
     */
    public static String rankName(int rank)
    {
        String rankName = "";
        
        switch(rank)
        {
            case 1: rankName = "A";
                    break;
            case 2: rankName = "2";
                    break;
            case 3: rankName = "3";
                    break;
            case 4: rankName = "4";
                    break;
            case 5: rankName = "5";
                    break;
            case 6: rankName = "6";
                    break;
            case 7: rankName = "7";
                    break;
            case 8: rankName = "8";
                    break;
            case 9: rankName = "9";
                    break;
            case 10: rankName = "10";
                    break;
            case 11: rankName = "J";
                    break;
            case 12: rankName = "Q";
                    break;
            case 13: rankName = "K";
                    break;
        }
        
        return rankName;
    }
    
    public final boolean settle()
    {
        // The payout is the current bet times a multiple chosen by handRank. For example, a bet of
        // 20 with a flush (5) pays 6 × 20 = 120, while high card matches no case and pays nothing.
        payout = 0;
        
        switch (handRank)
        {
            case 1:
                payout = 250 * bet;
                break; // Royal Flush
            case 2:
                payout = 50 * bet;
                break; // Straight Flush
            case 3:
                payout = 25 * bet;
                break; // Four of a kind      
            case 4:
                payout = 9 * bet;
                break; // Full house
            case 5:
                payout = 6 * bet;
                break; // Flush
            case 6:
                payout = 4 * bet;
                break; // Straight
            case 7:
                payout = 3 * bet;
                break; // 3 of a kind
            case 8:
                payout = 2 * bet;
                break; // 2 pairs
            case 9:                
                // A pair pays only when it is Jacks or better: secondRank 11 to 13, or the Ace at
                // 1. Pairs of 2 to 10 pay nothing.
                if (secondRank <= 10 && secondRank != 1)
                {
                    break;
                }
                payout = 1 * bet;
                break; // Pair or higher J,Q,K or A only
        }
        
        credits += payout;
        // The bet is cleared after crediting, so a second settle without a new placeBet pays 0.
        bet = 0;
        
        // Returns false for high card and for pairs of 2 to 10, the hands that paid nothing above,
        // and true otherwise.
        if (handRank >= 9 && (handRank != 9 || secondRank <= 10) && (handRank != 9 || secondRank != 1))
        {
            return false;
        }
        
        return true;
    }

    public final void unholdAll()
    {
        for (int i = 0; i < 5; i++)
        {
            held[i] = false;
        }
    }
    
    public final void checkGameOver()
    {
        // Reaching 20 deals or running out of credits each end the game. When both hold, endGame
        // runs twice, which changes nothing further because it only sets two fields.
        if (draws >= maxDraws)
        {
            endGame();
        }
        if (credits == 0)
        {
            endGame();
        }
    }
    
    public final void endGame()
    {
        gameOver = true;
        // Puts limit back to 50, the same value startGame uses.
        limit = 50;
    }
}
