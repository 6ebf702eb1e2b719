/*
 * An animated sprite: it plays one animation of its sheet (sprite) at x, y. phase is the animation
 * played (-1: none) and frame the step reached in it; a step lasts its ticks times Icon.TICK ms.
 * An animation set to run loops times stops on its last step after the last run; loops of 0 or
 * less runs it until another is set.
 *
 * The static members hold the sounds and the channels that play them through
 * javax.microedition.media. A sound is kept as its bytes and MIME type, with a Player made from
 * them; a channel remembers the sound it started, and that sound's priority.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Sprite {

    /** The "no animation" value of phase; setting it first makes the next setAnimation restart. */
    public static final int START = -1;

    private static final int CHANNELS = 4;

    private static byte[][] soundData;
    private static String[] soundTypes;
    private static Player[] sounds;
    private static Player[] channelPlayers = new Player[CHANNELS];
    private static int[] channelSounds = { -1, -1, -1, -1 };
    private static int[] channelPriorities = new int[CHANNELS];

    public int x;
    public int y;
    public int phase = START;
    public int frame;
    public Icon sprite;
    private int loops;
    private int time;
    private boolean finished;

    public Sprite() {
    }

    public Sprite(Icon sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    /** Sets the animation without a restart: see setAnimation(int, int, boolean). */
    public void setAnimation(int anim, int loops) {
        setAnimation(anim, loops, false);
    }

    /**
     * Plays animation anim loops times. It starts from its first step when restart is set or when
     * it is not the animation already played; otherwise it goes on from the step reached.
     */
    public void setAnimation(int anim, int loops, boolean restart) {
        if (restart || anim != phase) {
            frame = 0;
            time = 0;
        }
        phase = anim;
        this.loops = loops;
        finished = false;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Moves to step step of the animation, or to its last step when step is past it. */
    public void setFrame(int step) {
        frame = Math.min(step, getFrameCount() - 1);
        time = 0;
    }

    /** Number of steps in the animation played; 0 when there is none. */
    public int getFrameCount() {
        if (sprite == null || phase < 0 || phase >= sprite.animFrames.length) {
            return 0;
        }
        return sprite.animFrames[phase].length;
    }

    /** True once the animation has run its loops, or when there is none to play. */
    public boolean isFinished() {
        return finished || getFrameCount() == 0;
    }

    /** Advances the animation by ms milliseconds. */
    public void update(int ms) {
        int steps = getFrameCount();
        if (finished || steps == 0) {
            return;
        }
        time += ms;
        int length;
        while (time >= (length = (sprite.animTicks[phase][frame] & 0xFF) * Icon.TICK)) {
            time -= length;
            if (frame + 1 < steps) {
                frame++;
            } else if (loops > 0 && --loops == 0) {
                finished = true;
                time = 0;
                return;
            } else {
                frame = 0;
            }
        }
    }

    /** Draws the step reached at x, y. */
    public void draw(Graphics g) {
        if (sprite != null) {
            sprite.drawAnimationFrame(g, phase, frame, x, y, 0);
        }
    }

    /** Makes room for count sounds, dropping any held before. */
    public static void init(int count) {
        releaseAll();
        soundData = new byte[count][];
        soundTypes = new String[count];
        sounds = new Player[count];
    }

    /** Keeps data as sound id, of MIME type type, and makes its Player. */
    public static void load(byte[] data, String type, int id) throws Exception {
        soundData[id] = data;
        soundTypes[id] = type;
        load(id);
    }

    /** Makes the Player of sound id again from its bytes, closing the one it had. */
    public static void load(int id) throws Exception {
        if (sounds[id] != null) {
            sounds[id].close();
            sounds[id] = null;
        }
        Player player = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), soundTypes[id]);
        try {
            player.realize();
        } catch (Exception e) {
            player.close();
            throw e;
        }
        sounds[id] = player;
    }

    /**
     * Plays sound id on channel, loops times (0 or less: until stopped), at volume 0 to 100. A
     * sound still playing there with a higher priority is left alone; otherwise it is stopped
     * first. A sound without a Player is not played.
     */
    public static void play(int channel, int id, int loops, int volume, int priority) {
        Player player = sounds[id];
        if (player == null || isReady(channel) && channelPriorities[channel] > priority) {
            return;
        }
        stop(channel);
        try {
            player.setMediaTime(0);
            player.setLoopCount(loops > 0 ? loops : -1);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.start();
        } catch (Exception e) {
            // A sound the device cannot play stays silent.
            return;
        }
        channelPlayers[channel] = player;
        channelSounds[channel] = id;
        channelPriorities[channel] = priority;
    }

    public static void stop(int channel) {
        Player player = channelPlayers[channel];
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                // Stopping a player that cannot stop leaves it as it is.
            }
        }
        channelPlayers[channel] = null;
        channelSounds[channel] = -1;
    }

    public static void stopAll() {
        for (int i = 0; i < CHANNELS; i++) {
            stop(i);
        }
    }

    /** The sound last started on channel, or -1 once it is stopped or flushed. */
    public static int getCurrentSound(int channel) {
        return channelSounds[channel];
    }

    /** The Player of the sound on channel, or null. */
    public static Player getPlayer(int channel) {
        return channelPlayers[channel];
    }

    /** True while a sound plays on channel. */
    public static boolean isReady(int channel) {
        return channelPlayers[channel] != null && channelPlayers[channel].getState() == Player.STARTED;
    }

    /** Frees the channels whose sound has ended. */
    public static void flushAll() {
        for (int i = 0; i < CHANNELS; i++) {
            if (channelPlayers[i] != null && !isReady(i)) {
                channelPlayers[i] = null;
                channelSounds[i] = -1;
            }
        }
    }

    /** Stops every channel and closes every Player; the bytes stay, so load(id) can make it again. */
    public static void releaseAll() {
        stopAll();
        if (sounds != null) {
            for (int i = 0; i < sounds.length; i++) {
                if (sounds[i] != null) {
                    sounds[i].close();
                    sounds[i] = null;
                }
            }
        }
    }
}
