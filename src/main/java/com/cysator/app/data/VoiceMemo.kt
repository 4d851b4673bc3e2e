package com.cysator.app.data

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * On-device voice memo capture and playback (pure Android APIs, no extra deps).
 * Audio files live in app-private storage under the given name.
 */
object VoiceMemo {

    /**
     * There is one shared player and one shared recorder, so at most one memo plays and one
     * records at a time.
     */
    private var player: MediaPlayer? = null
    private var recorder: MediaRecorder? = null

    fun file(c: Context, name: String): File = File(c.filesDir, name)

    fun exists(c: Context, name: String?): Boolean =
        name != null && file(c, name).exists()

    fun delete(c: Context, name: String?) {
        if (name != null) runCatching { file(c, name).delete() }
    }

    /** Begin recording to <name>. 30-second hard cap. Returns false if recording can't be started. */
    @Suppress("DEPRECATION")
    fun record(c: Context, name: String): Boolean = runCatching {
        // Playback and any earlier recording are stopped first, so the recorder never runs
        // alongside the shared player and the old recorder is released.
        stopPlaying()
        stopRecording()
        // Held at once, so a setup that throws still releases it below.
        val r = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(c) else MediaRecorder()).also { recorder = it }
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setAudioSamplingRate(22_050)
        // After 30 seconds the recorder stops capturing by itself, but it stays held until
        // stopRecording() releases it.
        r.setMaxDuration(30_000)
        r.setOutputFile(file(c, name).absolutePath)
        r.prepare()
        r.start()
        true
    }.getOrElse { stopRecording(); false }

    fun stopRecording() {
        // Stop and release are wrapped separately so release still runs if stop throws, for
        // example when nothing was captured.
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
    }

    fun play(c: Context, name: String, onDone: () -> Unit): Boolean = runCatching {
        // Any recording in progress is ended so its file is finalised and the microphone is freed
        // before playback.
        stopRecording()
        stopPlaying()
        // Held at once, so a source that can't be read still releases it below.
        val p = MediaPlayer().also { player = it }
        p.setDataSource(file(c, name).absolutePath)
        p.setOnCompletionListener {
            // The player is released before onDone runs, so the callback can start new playback or
            // recording straight away.
            stopPlaying()
            onDone()
        }
        p.prepare()
        p.start()
        true
    }.getOrElse { stopPlaying(); false }

    fun stopPlaying() {
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
    }
}
