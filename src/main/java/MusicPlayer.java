/*
 * Plays MIDI resources through a single MMAPI Player, shared through the static instance that
 * createInstance sets. play first loads the track, reusing the player when the same track is
 * already loaded, and then starts it. stopPlayback steps the player down through its states and
 * releases it. The static musicEnabled and soundEnabled flags gate music and effects, and the
 * static playing flag reports whether a track is running. playerUpdate restarts a looping track
 * when it reaches its end.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener
{
    
    /**
     * The one player alive at a time; only loadTrack sets it and only stopPlayback clears it.
     */
    private Player player;
    //为 true 时不播放非音效曲目，设置为 true 会停止当前播放
    public static boolean musicEnabled;
    //为 true 时不播放音效曲目
    public static boolean soundEnabled;
    
    /**
     * playerUpdate reads this to decide whether end of media restarts the track, and stopPlayback
     * reads it to decide whether to remove the listener.
     */
    private boolean looping;
    /**
     * -1 means nothing is loaded, and startPlayback then does not start.
     */
    private int currentTrack;
    /**
     * Set true after a successful start, and false on any failure, on stop, or when a non-looping
     * track reaches its end.
     */
    public static boolean playing;
    public static MusicPlayer instance;
    private String[] mimeTypes;
    private String[] trackFiles;
    private int[] mimeIndexes;
    
    public MusicPlayer()
    {
        this.looping = false;
        this.currentTrack = -1;
        this.mimeTypes = new String[] { "audio/midi", "audio/x-wav" };
        // The track number passed to play indexes this array, so valid tracks are 0 to 5.
        this.trackFiles = new String[] { "/0win.mid", "/1fail.mid", "/2logo.mid", "/3game.mid", "/add.mid", "/bom.mid" };
        // Every entry starts at 0 and nothing here changes it, so each track is created with the
        // first MIME type.
        this.mimeIndexes = new int[this.trackFiles.length];
    }
    
    public static void createInstance()
    {
        instance = new MusicPlayer();
    }
    
    public final void setMusicEnabled(final boolean musicEnabled)
    {
        MusicPlayer.musicEnabled = musicEnabled;
        if (musicEnabled)
        {
            this.stopPlayback();
        }
    }
    
    public static void setSoundEnabled(boolean soundEnabled)
    {
        MusicPlayer.soundEnabled = soundEnabled;
    }
    
    /**
     * Asking for the current track only logs the player state and keeps the player. Otherwise, or
     * when its player could not be made, the old player is stopped and a new one is created,
     * realized and prefetched.
     */
    private void loadTrack(final int track, final boolean looping)
    {
        // A null player forces a reload even for the same track, for example after an earlier load
        // failed.
        if (this.currentTrack != track || this.player == null)
        {
            // Releases the previous player first; that also resets currentTrack to -1, which is
            // then overwritten below.
            this.stopPlayback();
            this.currentTrack = track;
            final String trackFile = this.trackFiles[track];
            InputStream stream = null;
            try
            {
                stream = this.getClass().getResourceAsStream(trackFile);
                // The MIME type comes from mimeIndexes, not from the file name.
                this.player = Manager.createPlayer(stream, this.mimeTypes[this.mimeIndexes[track]]);
                this.looping = looping;
                this.player.addPlayerListener(this);
                // realize and then prefetch bring the player to PREFETCHED, so the later start has
                // its resources ready.
                this.player.realize();
                this.player.prefetch();
                // The stream is closed once the player has prefetched it.
                stream.close();
                System.gc();
            }
            catch (Exception e)
            {
                // Clearing playing here lets callers see that nothing is running after a failed
                // load.
                playing = false;
                e.printStackTrace();
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (Exception closeError)
                    {
                    }
                }
            }
        }
        else
        {
            System.out.println(" Audio.getState()=" + this.player.getState() + " Player.STARTED=" + Player.STARTED + " Player.PREFETCHED=" + Player.PREFETCHED + " Player.UNREALIZED=" + Player.UNREALIZED + " Player.REALIZED=" + Player.REALIZED);
        }
    }
    
    private void startPlayback()
    {
        if (this.currentTrack != -1)
        {
            try
            {
                // Any exception from start, including one from a missing player, lands in the
                // catch and clears playing.
                this.player.start();
                playing = true;
            }
            catch (Exception e)
            {
                playing = false;
                e.printStackTrace();
            }
        }
        else
        {
            playing = false;
        }
    }
    
    /**
     * soundEffect chooses a sound effect (checked against soundEnabled) or music (checked against
     * musicEnabled).
     */
    public final void play(int track, final boolean looping, final boolean soundEffect)
    {
        // At most one of the two branches runs, because soundEffect picks which flag is checked;
        // when that flag is set, the request is ignored.
        if (!soundEffect && !musicEnabled)
        {
            this.loadTrack(track, looping);
            // Set again after loadTrack, so both fields hold this request even when the same track
            // was already loaded.
            this.currentTrack = track;
            this.looping = looping;
            this.startPlayback();
        }
        if (soundEffect && !soundEnabled)
        {
            this.loadTrack(track, looping);
            this.currentTrack = track;
            this.looping = looping;
            this.startPlayback();
        }
    }
    
    public final void playerUpdate(final Player player, final String event, final Object eventData)
    {
        // A looping track restarts on each END_OF_MEDIA event; other events are ignored.
        if (this.looping)
        {
            // The event string is compared by reference with the PlayerListener constant.
            if (event == END_OF_MEDIA)
            {
                this.startPlayback();
            }
        }
        else if (event == END_OF_MEDIA && playing)
        {
            playing = false;
        }
    }
    
    public final void stopPlayback()
    {
        if (this.player != null)
        {
            try
            {
                // Only a looping player has its listener removed here, so its end event cannot
                // restart it during teardown.
                if (this.looping)
                {
                    this.player.removePlayerListener(this);
                }
                // The checks run one after another so the player steps down: STARTED is stopped to
                // PREFETCHED, then deallocated to REALIZED, then closed.
                if (this.player.getState() == Player.STARTED)
                {
                    this.player.stop();
                }
                if (this.player.getState() == Player.PREFETCHED)
                {
                    this.player.deallocate();
                }
                if (this.player.getState() == Player.REALIZED || this.player.getState() == Player.UNREALIZED)
                {
                    this.player.close();
                }
                // Reset only when teardown succeeds; an exception keeps the old player and track.
                this.player = null;
                this.currentTrack = -1;
                this.looping = false;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Cleared even when there was no player.
        playing = false;
    }

}
