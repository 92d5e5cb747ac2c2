package com.evbetia.player.app.services.sound

import android.media.MediaPlayer
import com.evbetia.player.app.service.sound.ISoundService
import com.evbetia.player.model.base.Loggable
import java.io.File
import java.io.IOException

class SoundServiceMediaPlayer: Loggable(), ISoundService {
    var mediaQueue = ArrayDeque<MediaPlayer>()
    // The clip taken from the queue that has not completed yet; null when none plays
    private var playingPlayer: MediaPlayer? = null

    @Throws(IOException::class)
    override fun playSoundFilesSequentially(list: List<String>?, onError: (String)->Unit) {
        if(list != null) {
            list.forEach {
                logInfo("Added file : $it to the sound queue")
                val mediaPlayer = MediaPlayer()
                val f = File(it)
                if (!f.exists()) {
                    val msg = "File $f doesn't exist"
                    onError(msg)
                    logError(msg)
                    mediaPlayer.release()
                } else if (!f.canRead()) {
                    val msg = "No permission to read file $f"
                    onError(msg)
                    logError(msg)
                    mediaPlayer.release()
                } else {
                    // An IOException here escapes to the caller: later paths are not queued and
                    // playNext is not reached.
                    mediaPlayer.setDataSource(it)
                    mediaQueue.add(mediaPlayer)
                }
            }
        }
        // Starts the queue unless a clip still plays; then the added clips follow it.
        if (playingPlayer == null) playNext()
    }

    // Plays the head of the queue; on completion it is released and the next one starts.
    private fun playNext()  {
        if(!mediaQueue.isEmpty()) {
            // The player leaves the queue here; after this its completion listener or stop()
            // releases it.
            val mediaPlayer = mediaQueue.removeFirst()
            playingPlayer = mediaPlayer

            runSafe {
                mediaPlayer.setOnPreparedListener {
                    runSafe {
                        mediaPlayer.start()
                    }
                }

                // Playback starts from the prepared listener, which is registered before
                // prepareAsync so it cannot be missed.
                mediaPlayer.prepareAsync()

                // Release comes before the recursive call; the chain ends once the queue is empty.
                mediaPlayer.setOnCompletionListener {
                    runSafe {
                        mediaPlayer.release()
                        playingPlayer = null
                        playNext()
                    }
                }
            }
        }
    }
    private fun runSafe(f:()->Unit) {
        try {
            f()
        }
        catch(e: Exception) {
            logError("Failed invocation", e)
        }
    }

    override fun stop() {
        // stop and release are guarded separately so release still runs if stop throws. The
        // playing clip is stopped with the queued ones.
        playingPlayer?.let { mediaQueue.addFirst(it) }
        playingPlayer = null
        mediaQueue.forEach {
            runSafe {
                it.stop()
            }
            runSafe {
                it.release()
            }
        }
        mediaQueue.clear()
    }

}
