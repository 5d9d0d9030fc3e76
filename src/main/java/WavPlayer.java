import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * run() sleeps for several seconds, so it has to run on its own thread, not the game loop.
 */
final class WavPlayer implements Runnable {
    private final String resourcePath;

    WavPlayer(CardGameCanvas screen, String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public final void run() {

        //  Playback is implemented in a separate thread.
        try {
            InputStream inputStream = this.getClass().getResourceAsStream(resourcePath);// Load resource

            Player player = Manager.createPlayer(inputStream, "audio/x-wav");// Create and realize a player instance for a specified media type.

            player.realize();// Realizing the player makes it move to the REALIZED state

            player.prefetch();// Acquire the resources for the player; enter the PREFETCHED state
            // Plays the clip once without repeating.
            player.setLoopCount(1);
            player.start();// Active playback of the player

            // Let the sound play, then clean up
            try {
              // The player is closed after a fixed 5 seconds. Longer clips are cut off, and
              // resources are held that long even for short ones.
              Thread.sleep(5000);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
            inputStream.close();
            player.close();
        }
        catch (IOException e) {
        }
        catch (MediaException e) {
        }
    }
}
