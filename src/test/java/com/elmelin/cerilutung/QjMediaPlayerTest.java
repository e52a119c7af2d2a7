/*
 * Drives QjMediaPlayer under Robolectric with a shadow player that treats sources as one-second
 * clips, and moves time by idling the main looper. Looping, one-shot completion, the pause,
 * resume, stop, rewind and unload transitions, volume clamping, playback from an expansion zip and
 * recovery from missing files are each checked. Completion is seen through the callbacks that
 * NativeEngine records, so that record is emptied before every test.
 */
package com.elmelin.cerilutung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elmelin.engine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class QjMediaPlayerTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // The callback record is static and outlives a test, so it is emptied first; otherwise one
        // test's completion could show up in another's assertions.
        NativeEngine.CALLS.clear();
        // Every source gets a 1000 ms duration and no preparation delay, so a one-shot play
        // completes once a little over a second has been idled.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Calls in a state that a device's player rejects fail as they do there.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Advances the main looper's clock and runs what falls due, which is how the shadow player's
     * completion after 1000 ms actually fires.
     */
    private static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsAnAssetOnceOrLoopingAndReportsCompletion() {
        QjMediaPlayer player = new QjMediaPlayer(activity);
        player.preloadMedia("tone.ogg");
        player.playMedia("tone.ogg", true);
        assertTrue(player.isMediaPlaying());
        // 2.5 seconds is more than two clip lengths, so a looping play must still be playing and
        // must not have sent a single completion.
        idleFor(2500);
        assertTrue(player.isMediaPlaying());
        assertTrue(NativeEngine.CALLS.isEmpty());

        // A non-looping replay restarts the clip; 1.5 seconds passes its one-second end, so the
        // first recorded callback is the completion, and a further play must work afterwards.
        player.playMedia("tone.ogg", false);
        idleFor(1500);
        assertFalse(player.isMediaPlaying());
        assertEquals("onCompletionCallback", NativeEngine.CALLS.get(0).name);
        player.playMedia("tone.ogg", false);
        assertTrue(player.isMediaPlaying());
    }

    @Test
    public void pausesResumesStopsRewindsAndUnloads() {
        QjMediaPlayer player = new QjMediaPlayer(activity);
        player.playMedia("tone.ogg", false);
        player.pauseMedia();
        assertFalse(player.isMediaPlaying());
        player.resumeMedia();
        assertTrue(player.isMediaPlaying());
        player.stopMedia();
        assertFalse(player.isMediaPlaying());
        player.playMedia("tone.ogg", false);
        assertTrue(player.isMediaPlaying());
        player.stopMedia();
        // Rewind after stop is expected to start playback again, not just move the position back.
        player.rewindMedia();
        assertTrue(player.isMediaPlaying());
        player.unloadMedia();
        assertFalse(player.isMediaPlaying());
        player.playMedia("tone.ogg", false);
        player.end();
        assertFalse(player.isMediaPlaying());
    }

    @Test
    public void setVolumeClampsToZeroOne() {
        QjMediaPlayer player = new QjMediaPlayer(activity);
        player.preloadMedia("tone.ogg");
        // A preloaded clip starts at 0.5 before any setVolume call.
        assertEquals(0.5f, player.getVolume(), 0f);
        // 1.7 must clamp to exactly 1 and -0.2 to exactly 0, as the zero tolerance allows no
        // rounding.
        player.setVolume(1.7f);
        assertEquals(1f, player.getVolume(), 0f);
        player.setVolume(-0.2f);
        assertEquals(0f, player.getVolume(), 0f);
    }

    @Test
    public void playsFromTheExpansionZipAndSurvivesMissingMedia() throws Exception {
        ShadowEnvironment.addExternalDir("ext0");
        File obb = activity.getObbDir();
        obb.mkdirs();
        byte[] data = "OggS and the rest".getBytes();
        // Named so that "assets/" followed by the requested path "/x.ogg" matches it exactly,
        // double slash included.
        ZipEntry entry = new ZipEntry("assets//x.ogg");
        // ZipOutputStream needs the size and CRC set ahead for a STORED entry; storing
        // uncompressed keeps the data as plain bytes at an offset in the zip, which is what the
        // player is given.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setCrc(crc.getValue());
        // The name follows the expansion-file pattern main.<version>.<package>.obb, here with
        // version 1.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(obb, "main.1.com.elmelin.cerilutung.obb")))) {
            zip.putNextEntry(entry);
            zip.write(data);
        }

        // The player knows only media that begins with "OggS" where its data source starts.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // Reads four bytes at the given offset with a positional channel read, so the data
            // source becomes whatever text sits where the player's data starts; at the entry's
            // data offset that is "OggS".
            ByteBuffer head = ByteBuffer.allocate(4);
            try {
                new FileInputStream(fd).getChannel().read(head, offset);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return new String(head.array());
        });
        // Only a source that starts with "OggS" gets media info; any other gets null and so stays
        // unknown to the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource("OggS")) ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);

        QjMediaPlayer player = new QjMediaPlayer(activity);
        player.playMedia("/x.ogg", false);
        assertTrue(player.isMediaPlaying());

        // A missing file, with or without a leading slash and looping or not, must leave nothing
        // playing and let no exception escape.
        player.playMedia("/missing.ogg", false);
        assertFalse(player.isMediaPlaying());
        player.playMedia("missing.ogg", true);
        assertFalse(player.isMediaPlaying());
        // After the failed loads the volume reads 0, not the 0.5 a loaded clip starts with.
        assertEquals(0f, player.getVolume(), 0f);
    }
}
