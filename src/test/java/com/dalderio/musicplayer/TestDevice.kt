/*
 * Builds the world each test runs in. FakeMediaStore answers the app's MediaStore queries.
 * TestDevice resets the app's singletons, writes the song files and registers their lengths with
 * ShadowMediaPlayer. It then offers launch or startService to bring up the app, reflection to
 * reach the service's private fields, and idle to run the main looper.
 */
package com.dalderio.musicplayer

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import com.dalderio.musicplayer.library.TrackLibrary
import com.dalderio.musicplayer.playback.Preferences
import com.dalderio.musicplayer.viewmodel.PlayerStateRepository
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.junit.rules.TemporaryFolder
import java.io.File
import java.time.Duration

/**
 * Stands in for the device's media store: serves the audio rows of [TestDevice] under
 * MediaStore's authority, filtered by IS_MUSIC or by the _id that ends the URI.
 */
class FakeMediaStore : ContentProvider() {
    /**
     * Rows follow COLUMNS order: index 0 is _id and index 5 is is_music.
     */
    val rows = ArrayList<Array<Any>>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        // The collection URI serves every row; any other URI is taken to end in an _id, so
        // .../media/3 serves only Beta's row.
        val id = if (uri == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) null else ContentUris.parseId(uri)
        val columns = projection ?: COLUMNS
        val cursor = MatrixCursor(columns)
        // Any selection is treated as the IS_MUSIC filter and its arguments are ignored. Each
        // projected column is looked up by name, so every row comes out in the projection's order.
        rows.filter { (id == null || it[0] == id) && (selection == null || it[5] == 1) }
            .forEach { row -> cursor.addRow(columns.map { row[COLUMNS.indexOf(it)] }) }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<String>?) = 0

    companion object {
        val COLUMNS = arrayOf("_id", "title", "artist", "duration", "_size", "is_music", "_data")
    }
}

/**
 * The device under a test, as a rule: a fresh process's state, the read permission, the media
 * store with three songs (one under 2 MB, so the library holds Alpha and Beta), their files and
 * what ShadowMediaPlayer plays for each.
 */
class TestDevice : TemporaryFolder() {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var alpha: String
    lateinit var beta: String
    lateinit var service: PlaybackService
    private lateinit var store: FakeMediaStore

    override fun before() {
        super.before()
        store = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        // 3 shl 20 is 3 MB and Beta's 4 shl 20 is 4 MB; Clip's 1 shl 20 is 1 MB.
        alpha = addSong(1, "Alpha", "Ann", 185000, 3 shl 20)
        addSong(2, "Clip", "Cid", 5000, 1 shl 20)
        beta = addSong(3, "Beta", "Ben", 62000, 4 shl 20)
        // These shared objects outlive a single test, so each one is reset to a fresh install's
        // state.
        TrackLibrary.tracks.clear()
        Preferences.setLastPlayIndex(-1)
        Preferences.setRepeatMode(0)
        Preferences.setRandomMode(false)
        Preferences.setLastPageIndex(0)
        PlayerStateRepository.getInstance().setStarted(false)
        PlayerStateRepository.getInstance().setPlaying(false)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        idle()
    }

    /** Delivers the test's last posts: a LiveData whose post is lost never posts again. */
    override fun after() {
        idle()
        super.after()
    }

    /** Adds a row and its file; returns the file's path. */
    private fun addSong(id: Long, title: String, artist: String, duration: Int, size: Int): String {
        // The file's content is only the title; what the player reports comes from the MediaInfo
        // registered below.
        val file = File(root, "$title.mp3").apply { writeText(title) }
        store.rows.add(arrayOf(id, title, artist, duration, size, 1, file.path))
        val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
        // ShadowMediaPlayer reports this duration for a player whose source is this id's content
        // URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(duration, 0))
        return file.path
    }

    /**
     * Opens the app as the launcher does. The system's part: it creates the service that the
     * activity starts and hands its binder to the activity's connection.
     */
    fun launch(): MainActivity {
        // The service is built but not created yet; its binder is registered first so the
        // activity's bindService connects to this instance.
        val controller = Robolectric.buildService(PlaybackService::class.java)
        service = controller.get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java), service.LocalBinder())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Created only after the activity's start() has loaded TrackLibrary, which the service
        // reads when it builds its notification.
        controller.create().bind()
        idle()
        return activity
    }

    /** Creates and binds the service after loading the library, in the order the app does. */
    fun startService(): PlaybackService {
        TrackLibrary.loadTracks(app)
        service = Robolectric.buildService(PlaybackService::class.java).create().bind().get()
        return service
    }

    /** A private field of the service, such as its player or media session. */
    fun field(name: String, of: PlaybackService = service): Any =
        PlaybackService::class.java.getDeclaredField(name).let {
            it.isAccessible = true
            it.get(of)
        }

    fun player(of: PlaybackService = service) = field("mediaPlayer", of) as MediaPlayer

    /** The path of the track last played, as the player state reports it. */
    fun playingPath(): String? = PlayerStateRepository.getInstance().title.value

    /**
     * Runs the main looper's due tasks while advancing its clock by ms; 0 runs only what is due
     * now.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
